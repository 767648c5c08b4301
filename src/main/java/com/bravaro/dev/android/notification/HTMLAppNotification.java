/*
 * Eager singleton bound to ServiceType.HTML_APP. Its subscribe and unsubscribe pass the path
 * string unchanged as the key to the inherited register and deRegister, swapping the argument
 * order for register.
 */
package com.bravaro.dev.android.notification;

public class HTMLAppNotification extends ZMNotification{

    private static final HTMLAppNotification INSTANCE = new HTMLAppNotification();

    private HTMLAppNotification(){
        super(ServiceType.HTML_APP);
    }

    public static HTMLAppNotification getInstance(){
        return INSTANCE;
    }

    public void subscribe(String path, Callback callback, After after){
        this.register(path, after, callback);
    }

    public void unsubscribe(String path, Callback callback){
        this.deRegister(path, callback);
    }
}
