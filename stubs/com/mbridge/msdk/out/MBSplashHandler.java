// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.out;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.mbridge.msdk.MBridgeSDK;

/**
 * An app-open (splash) ad loaded from a bid token. Show adds the splash view to the container and
 * reports shown; a click or the end of the countdown dismisses it.
 */
public class MBSplashHandler {
    public static final int DISMISS_TYPE_SKIP = 1;
    public static final int DISMISS_TYPE_COUNTDOWN_FINISHED = 2;
    public static final int DISMISS_TYPE_CLICKED = 3;
    private static final long COUNTDOWN_MS = 5000L;
    private static final int REQ_TYPE_BID = 1;

    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private volatile String readyToken;
    private View splashView;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void preLoadByToken(final String token) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = MBridgeSDKFactory.loadError(token);
                if (error == null && (ids.getUnitId() == null || ids.getUnitId().trim().isEmpty())) {
                    error = "unit id is blank";
                }
                if (error != null) {
                    if (loadListener != null) {
                        loadListener.onLoadFailed(ids, error, REQ_TYPE_BID);
                    }
                    return;
                }
                readyToken = token;
                if (loadListener != null) {
                    loadListener.onLoadSuccessed(ids, REQ_TYPE_BID);
                }
            }
        });
    }

    public boolean isReady(String token) {
        return token != null && token.equals(readyToken);
    }

    /** The served creative's id; the stand-in serves none of its own. */
    public String getCreativeIdWithUnitId() {
        return null;
    }

    public void show(final ViewGroup container, final String token) {
        MBridgeSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!isReady(token) || container == null) {
                    if (showListener != null) {
                        showListener.onShowFailed(ids, "ad is not ready");
                    }
                    return;
                }
                readyToken = null;
                // The splash is an empty FrameLayout with no creative and no skip button, so
                // DISMISS_TYPE_SKIP is never reported here, unlike the real splash ad.
                final View view = new FrameLayout(container.getContext());
                splashView = view;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showListener != null) {
                            showListener.onAdClicked(ids);
                        }
                        dismiss(DISMISS_TYPE_CLICKED);
                    }
                });
                container.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (showListener != null) {
                    showListener.onShowSuccessed(ids);
                    // Sent once, with the full 5000 ms; the real handler sends ticks as the
                    // countdown runs down.
                    showListener.onAdTick(ids, COUNTDOWN_MS);
                }
                MBridgeSDK.MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(DISMISS_TYPE_COUNTDOWN_FINISHED);
                    }
                }, COUNTDOWN_MS);
            }
        });
    }

    private void dismiss(int type) {
        View view = splashView;
        if (view == null) {
            return;
        }
        splashView = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (showListener != null) {
            showListener.onDismiss(ids, type);
        }
    }

    public void onDestroy() {
        View view = splashView;
        splashView = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        readyToken = null;
        loadListener = null;
        showListener = null;
    }
}
