package com.bravolor.mainmodel.appads;

/**
 * Listener and result types of the ad controller's processes.
 */
public class AdController {

    public interface AdControllerListener {
        void onAdControllerFinished(ProcessResult result);
    }

    public static class ProcessResult {
    }
}
