/*
 * Keeps one process-wide bridge to a native member service: the first getInstance call builds it,
 * and its constructor runs native init. login, logout and getMemberInfo are native calls. Native
 * code reports results by calling onMemberNotify with an event and error code, which are forwarded
 * to the one registered listener.
 */
package com.alnolia.mediaserver.member;

import com.alnolia.logging.Logger;

public class MemberManager
{
    private static final Logger LOG = Logger.getLogger(MemberManager.class);

    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_INVALID_USERNAME = 2;
    public static final int ERROR_INVALID_PASSWORD = 3;

    /**
     * These must match the event values native code passes; value 2 has no case here.
     */
    private static final int EVENT_LOGIN_SUCCESS = 0;
    private static final int EVENT_LOGIN_FAILED = 1;
    private static final int EVENT_KICK_OUT = 3;
    private static final int EVENT_NEED_RELOGIN = 4;

    /**
     * Created lazily; getInstance is synchronized so native init runs only once.
     */
    private static MemberManager sInstance = null;

    /**
     * Only one listener is kept: setting a new one replaces the old, and null stops callbacks.
     */
    private MemberListener mMemberListener;

    private MemberManager() {
        init();
    }

    public static synchronized MemberManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MemberManager();
        }
        return sInstance;
    }

    public void setMemberListener(MemberListener l)
    {
        mMemberListener = l;
    }

    public native void login(String username, String password);
    public native void login(long memberId, String password);
    public native void logout();
    public native String getMemberInfo();

    // Called from native code.
    private void onMemberNotify(int event, int errorCode)
    {
        LOG.debug("member notify. event={} errorCode={}", event, errorCode);
        // An event with no case is only logged; errorCode is passed on only for a failed login.
        switch (event)
        {
            case EVENT_LOGIN_SUCCESS:
                if (mMemberListener != null)
                {
                    mMemberListener.onMemberLogin();
                }
                break;

            case EVENT_LOGIN_FAILED:
                if (mMemberListener != null)
                {
                    mMemberListener.onMemberLoginFailed(errorCode);
                }
                break;

            case EVENT_KICK_OUT:
                if (mMemberListener != null)
                {
                    mMemberListener.onMemberKickOut();
                }
                break;

            case EVENT_NEED_RELOGIN:
                if (mMemberListener != null)
                {
                    mMemberListener.onMemberNeedRelogin();
                }
                break;
        }
    }

    private native void init();

    /**
     * Each method matches one handled event.
     */
    public interface MemberListener
    {
        public void onMemberLogin();
        public void onMemberLoginFailed(int errorCode);
        public void onMemberKickOut();
        public void onMemberNeedRelogin();
    }
}
