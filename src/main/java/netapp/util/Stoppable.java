package netapp.util;

/**
 * This interface needs to be added to any Thread that might be
 * running for an extended period of time and needs to be stopped.
 *
 */
public interface Stoppable {

   /**
    * This method must be added where the thread activity is checked to stop running.
    */
   public void stopRunning();

}
