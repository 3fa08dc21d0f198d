/*
 * Stands in for the real implementation until one exists, wrapping each interface call in a task
 * on a GluTaskQueue. The queue is suspended when the wrapper is built and resumed only in setImpl,
 * so calls made before an implementation is set are handed to a suspended queue. Each task reads
 * mImpl when it runs, not when it is queued.
 */
package csdk.glucustomersupport.impl;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.util.GluTaskQueue;

import java.util.List;
import java.util.Map;

public class GluImplWrapper implements IGluCustomerSupport {
    private IGluCustomerSupport mImpl;
    /**
     * Shared by every forwarding method, so the relative order of calls is kept in the order they
     * reach the queue.
     */
    private GluTaskQueue mQueue = new GluTaskQueue();

    public GluImplWrapper() {
        // Must be suspended before any call arrives, because a task that ran now would dereference
        // a null mImpl.
        mQueue.suspend();
    }

    @Override
    public void init(GluEventHandler eventHandler) {
        // NOP
    }

    @Override
    public void login(final Map<String, Object> info) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.login(info);
            }
        });
    }

    @Override
    public void logout() {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.logout();
            }
        });
    }

    @Override
    public void queryNotificationCount() {
        // Unlike the other calls, this one is handed to the queue's UI-thread variant.
        mQueue.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImpl.queryNotificationCount();
            }
        });
    }

    @Override
    public void show(final String type, final Map<String, Object> options) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.show(type, options);
            }
        });
    }

    @Override
    public void close()
    {
        mQueue.run(new Runnable() {
            @Override
            public void run()
            {
                mImpl.close();
            }
        });
    }

    @Override
    public void setMetadata(final Map<String, Object> metadata, final List<Object> tags, final Map<String, Object> fields) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setMetadata(metadata, tags, fields);
            }
        });
    }

    @Override
    public void setLanguageCode(final String languageCode) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setLanguageCode(languageCode);
            }
        });
    }

    @Override
    public void destroy() {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.destroy();
            }
        });
    }

    @Override
    public void setListener(IGluCustomerSupportListener listener) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setListener(listener);
            }
        });
    }

    @Override
    public void setPushToken(String pushToken) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setPushToken(pushToken);
            }
        });
    }

    @Override
    public void setConsentFlags(Map<String, ?> consentFlags) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setConsentFlags(consentFlags);
            }
        });
    }

    public void setImpl(IGluCustomerSupport impl) {
        // Assigned before resume so that tasks released by resume see the new implementation.
        this.mImpl = impl;
        this.mQueue.resume();
    }
}
