/*
 * Singleton that wraps each reactor IOSession in an IOSessionImplH5. The Decorator interface
 * method passes a null context, while the two-argument form lets a caller supply the
 * HttpClientContextH5.
 */
package com.calvodex.eum.url.httpclient5;

import org.apache.hc.core5.function.Decorator;
import org.apache.hc.core5.reactor.IOSession;

public class IOSessionDecoratorH5 implements Decorator<IOSession> {

	
    public static final IOSessionDecoratorH5 INSTANCE = new IOSessionDecoratorH5();
	
    private IOSessionDecoratorH5(){
    	super();
    }
    
	@Override
	public IOSession decorate(IOSession session) {
		return decorate(session, null);
	}

	
	public IOSession decorate(IOSession session,HttpClientContextH5 context) {
		return new IOSessionImplH5(session, context);
	}

}
