/*
 * Relays metadata and transport commands between controllers and the newest session inside the
 * process.
 */
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media session service, which Robolectric lacks: as Robolectric shadows
 * (listed in robolectric.properties), it hands the last created session's metadata to its
 * controllers and the controllers' transport commands to that session's callback.
 */
public class SessionRelay {

    private static MediaSession sSession;
    private static MediaMetadata sMetadata;
    private static final List<ShadowMediaController> sControllers = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class RelaySession extends ShadowMediaSession {
        @RealObject
        private MediaSession mRealSession;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, mRealSession, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            // A new session clears the controller list, so earlier controllers get no more
            // metadata; in Android each controller keeps following its own session.
            sSession = mRealSession;
            sMetadata = null;
            sControllers.clear();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            sMetadata = metadata;
            for (ShadowMediaController controller : sControllers) {
                controller.executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class RelayController extends ShadowMediaController {
        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            sControllers.add(this);
            setMetadata(sMetadata);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class RelayTransportControls {
        @Implementation
        protected void play() {
            send((callback, pkg, pid, uid) -> callback.onPlay(pkg, pid, uid));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send((callback, pkg, pid, uid) -> callback.onPlayFromMediaId(pkg, pid, uid, mediaId, extras));
        }

        @Implementation
        protected void pause() {
            send((callback, pkg, pid, uid) -> callback.onPause(pkg, pid, uid));
        }

        @Implementation
        protected void stop() {
            send((callback, pkg, pid, uid) -> callback.onStop(pkg, pid, uid));
        }

        @Implementation
        protected void skipToNext() {
            send((callback, pkg, pid, uid) -> callback.onNext(pkg, pid, uid));
        }

        @Implementation
        protected void skipToPrevious() {
            send((callback, pkg, pid, uid) -> callback.onPrevious(pkg, pid, uid));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send((callback, pkg, pid, uid) -> callback.onCustomAction(pkg, pid, uid, action, args));
        }
    }

    private interface Command {
        void send(ISessionCallback callback, String pkg, int pid, int uid) throws RemoteException;
    }

    private static void send(Command command) {
        try {
            // Commands go to the newest session whichever controller sends them, and they name
            // this app's package, pid and uid as the caller rather than the real sender's.
            command.send(ReflectionHelpers.getField(sSession, "mCbStub"),
                    RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
