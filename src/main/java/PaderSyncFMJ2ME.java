/*
 * Runs the sync controller as a MIDlet. The first startApp records whether the
 * microedition.chapi.version property is 1.0, then creates and starts the controller. Later
 * startApp and pauseApp calls toggle its paused state, and destroyApp shuts it down.
 */
import javax.microedition.midlet.MIDlet;

public class PaderSyncFMJ2ME extends MIDlet {
    
    private SyncController syncController = null;
    private boolean chapiV1 = false;

    public PaderSyncFMJ2ME() {
    }

    public void startApp() {
        if( syncController == null ) {
            String cvProp = System.getProperty( "microedition.chapi.version" );
            if( cvProp != null && cvProp.equals( "1.0" ) ) {
                chapiV1 = true;
            }
            syncController = new MidletSyncController( this, this );
            syncController.setMidlet(this);
            syncController.start();
        } else {
            syncController.setPaused( false );
        }
    }
    
    public void pauseApp() {
        if( syncController != null ) {
            syncController.setPaused( true );
        }
    }

    public void destroyApp(boolean unconditional) {
        if( syncController != null ) {
            syncController.shutdown();
        }
    }

    /**
     * Gives code in the same package the flag set by the first startApp.
     */
    static boolean isChapi1( PaderSyncFMJ2ME midlet ) {
        return midlet.chapiV1;
    }

}
