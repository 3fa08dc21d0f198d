/*
 * Resolves the configured region once and builds one caching Cognito credentials provider from the
 * AWS properties. Callers get both through the getters, so every user of an instance shares one
 * identity.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * One Cognito identity, shared by every record stream of the process.
 */
public class KinesisSharedCognito {
    private final Regions mRegion;
    private final AWSCredentialsProvider mCredentialsProvider;

    public KinesisSharedCognito(Context context, AwsProperties props) {
        // Regions.fromName throws IllegalArgumentException for an unknown name, so a bad region
        // makes the constructor fail.
        mRegion = Regions.fromName(props.region);
        mCredentialsProvider = new CognitoCachingCredentialsProvider(context, props.accountId, props.identityPoolId,
                props.unauthenticatedRoleArn, props.authenticatedRoleArn, mRegion);
    }

    public Regions getRegion() {
        return mRegion;
    }

    public AWSCredentialsProvider getAWSCredentialsProvider() {
        return mCredentialsProvider;
    }
}
