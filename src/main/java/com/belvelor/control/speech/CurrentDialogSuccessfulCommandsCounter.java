/*
 * Keeps a single process-wide int counter in a static volatile field, which any thread can set,
 * increment, read or reset to 0.
 */
package com.belvelor.control.speech;

public class CurrentDialogSuccessfulCommandsCounter {
    
    private static volatile int mCounter = 0;
    
    public static void setCounter(int counter) {
        
        mCounter = counter;
    }

    public static void increaseCounter() {
        
        mCounter++;
    }
    
    public static int getCounter() {
        
        return mCounter;
    }
    
    public static void reset() {
        
        mCounter = 0;
    }

}
