/*
 * Sends one text message at a time from a background thread. A constructor first checks that the
 * wireless messaging classes load and throws ClassNotFoundException before starting the thread if
 * they don't. enqueue stores the number, text and port and wakes the thread. run strips a "+86" or
 * "+" prefix, builds the address from smsPrefix, sends the message, and reports success or failure
 * to the GameState listener through onSmsResult. While a request is pending, further requests are
 * refused.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 在后台线程中处理短信请求的类
public final class SmsSender implements Runnable
{    
    public SmsSender() throws ClassNotFoundException
    {
        Class.forName("javax.wireless.messaging.Message");
        
        // 起一个线程在那里悠闲...
        listener = null;
        if ( thread == null ) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Same as the no-argument form, but results are reported to game.
     */
    public SmsSender(GameState game) throws ClassNotFoundException
    {
        Class.forName("javax.wireless.messaging.Message");
        
        // 起一个线程在那里悠闲...
        listener = game;
        if ( thread == null ) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public final synchronized boolean enqueue(String phoneNumber,
                                              String messageText,String smsPort)
    {
        // There is one slot, so this returns false until run clears pending after the current
        // send. The fields are written before notify wakes run.
        if ( !pending ) {
            this.phoneNumber = phoneNumber;
            this.messageText = messageText;
            pending = true;
            this.smsPort=smsPort;
            notify();
            return true;
        }
        return false;
    }
    
    public final void run()
    {
        for ( ;; ) {
            synchronized(this) {                
                if (!pending){
                    try {
                        wait(); // 睡觉觉...
                    }
                    catch ( Exception e ) {}
                }
            }
            // The send runs outside the monitor, so enqueue answers at once while it is pending.
            MessageConnection conn = null;
            int len;
            String num;

            // "+86123" becomes "123" and "+1555" becomes "1555"; a number without a plus is used
            // as it is.
            if ( (len = phoneNumber.length()) >= 3 &&
                      phoneNumber.substring(0, 3).equals("+86") ){
                num = phoneNumber.substring(3);
            }
            else if ( len >= 1 && phoneNumber.substring(0, 1).equals("+") ){
                num = phoneNumber.substring(1);
            }
            else
                num = phoneNumber;
            try {
                String sms;
                // With num "123" and port "5000", the address is smsPrefix + "123:5000"; a null
                // port leaves out the suffix.
                if (smsPort!=null)
                    sms = smsPrefix + num+":"+smsPort;
                else
                    sms = smsPrefix + num;
                try { 
                    conn = (MessageConnection)Connector.open(sms);
                    TextMessage tm =
                        (TextMessage)conn.newMessage("text");
                    tm.setAddress(sms);
                    tm.setPayloadText(messageText);
                    conn.send(tm);
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                    if ( conn != null ) {
                        conn.close();
                    }
                    if (listener != null)
                        listener.onSmsResult(false);
                    // The finally block still runs on continue, so pending is cleared.
                    continue; 
                }
                catch (Error err) {
                    if ( conn != null ) {
                        conn.close();
                    }
                    if (listener != null)
                        listener.onSmsResult(false);
                    // The rethrow ends run, so after an Error no thread remains to send later
                    // requests.
                    throw err;
                }
                if ( conn != null ) {
                    conn.close();
                }
                if (listener != null)
                    listener.onSmsResult(true);
            }
            catch ( IOException ioe ) {
                // An IOException from a close lands here, and then the listener gets no result.
                System.out.println(ioe.getMessage());
            }
            catch ( Exception e ) {
                System.out.println(e.getMessage());
            }
            finally {
                // Clearing pending lets the next enqueue succeed.
                pending = false;
            }
        }
    }
    
    private String phoneNumber;
    private String messageText;
    private String smsPort;
    /**
     * volatile because run clears it outside the monitor while enqueue reads it inside.
     */
    private volatile boolean pending = false;
    private Thread thread = null;
    /**
     * Prepended to every address, so it needs to be set before the first send.
     */
    public String smsPrefix;
    /**
     * null when the no-argument constructor is used, and then no results are reported.
     */
    private GameState listener = null;
}
