/*
 * Drains an input stream on its own thread, throwing the lines away and only noting that output
 * arrived. Start the thread first, then call waitForRead, which blocks until a line shows up or
 * about 2.5 seconds pass. reset clears the flag so the same reader can be polled again.
 */
package ixvebex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader extends Thread {

    private InputStream is;
    private boolean read = false;

    /**
     * Constructor
     * @param is
     */
    public StreamReader(InputStream is) {
        this.is = is;
    }
    
    /**
     * run
     * @see java.lang.Runnable#run()
     */
    public void run() {
         try {
             InputStreamReader reader= new InputStreamReader(is);
             BufferedReader br = new BufferedReader(reader);
             // Each line is discarded, and reaching the end of the stream ends the thread.
             while (br.readLine() != null) {
                  read = true;
             }
         } catch (IOException e) { 
             // A read failure also counts as output, so it ends any wait in progress.
             read = true; 
         }   
    }
    
    public void reset() {
        read = false;
    }
    
    /**
     * Waits up to about 2.5 seconds for the stream to deliver output.
     * @return true if something was read
     */
    public boolean waitForRead() {
        Thread tmp = new Thread() {
            /**
             * run
             * @see java.lang.Runnable#run()
             */
            public void run() { 
                int ticks = 0;
                // The flag is checked after each 100 ms sleep, so the wait lasts at most 25 ticks,
                // about 2.5 seconds, and returns early once a line has been read.
                do{
                    ticks++;
                    try { 
                        Thread.sleep(100);
                    } catch(Exception e) {}
                } while(read == false && ticks < 25);
            }
        };
        tmp.setPriority(Thread.MIN_PRIORITY);
        tmp.start();
        try {
            tmp.join();
        } catch(Exception e) {}
        return read;
    }
    
    
    /**
     * Getter
     * @return stream
     */

    public InputStream getStream() {
        return is;
    }
}
