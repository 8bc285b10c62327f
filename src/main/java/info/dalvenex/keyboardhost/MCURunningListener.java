package info.dalvenex.keyboardhost;

/** Interface allowing a GUI element to be notified when the MCU thread starts/stops. */
public interface MCURunningListener 
{
    /** Called when the MCU thread starts or stops.
    @param started True if the thread just started, false if it has just stopped. */
    public void onMCUStartStop(boolean started);
}
