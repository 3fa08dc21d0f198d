// Suppression rules for interstitial and banner ads, called by SuppressionRulesProxy with
// (adType, rulesJson, customDataJson, debug), all strings; each function answers true or false.
// rulesJson is the config's csdk.gluAds.suppressionRules: per ad type (or "*" for all types) any of
//   minSecondsSinceInstall  - no ad until this long after the app's install
//   minSecondsSinceLaunch   - no ad until this long after this launch
//   minSecondsBetweenAds    - no show until this long after the last ad shown (show only)
// customDataJson holds appInstallTimeInMs, currentLaunchTimeInMs, currentTimeInMs and
// lastAdDismissedTimeInMs (0 before the first ad).

function rulesFor(adType, rulesJson) {
    var rules = JSON.parse(rulesJson || "{}") || {};
    return rules[adType] || rules["*"] || {};
}

function secondsSince(data, key) {
    return (data.currentTimeInMs - data[key]) / 1000;
}

function canLoadAd(adType, rulesJson, customDataJson, debug) {
    var rule = rulesFor(adType, rulesJson);
    var data = JSON.parse(customDataJson);
    if (rule.minSecondsSinceInstall && data.appInstallTimeInMs != null &&
            secondsSince(data, "appInstallTimeInMs") < rule.minSecondsSinceInstall) {
        return false;
    }
    if (rule.minSecondsSinceLaunch && secondsSince(data, "currentLaunchTimeInMs") < rule.minSecondsSinceLaunch) {
        return false;
    }
    return true;
}

function canShowAd(adType, rulesJson, customDataJson, debug) {
    var rule = rulesFor(adType, rulesJson);
    var data = JSON.parse(customDataJson);
    if (rule.minSecondsBetweenAds && data.lastAdDismissedTimeInMs > 0 &&
            secondsSince(data, "lastAdDismissedTimeInMs") < rule.minSecondsBetweenAds) {
        return false;
    }
    return canLoadAd(adType, rulesJson, customDataJson, debug);
}
