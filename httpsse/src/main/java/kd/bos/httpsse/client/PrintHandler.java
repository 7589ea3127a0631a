/*
 * Prints a stream to standard output: the time when the handler is built, each received line as
 * is, the finish time, and any error's message and stack trace.
 */
package kd.bos.httpsse.client;

import java.util.Date;

import kd.bos.httpsse.service.rx.SSESubscriber;

public class PrintHandler implements SSESubscriber<String> {

	public PrintHandler(){
		System.out.println("PrintHandler："+new Date());
	}
	@Override
	public void onComplete() {
		System.out.println("finish:"+new Date());
	}

	@Override
	public void onNext(String msg) {
		System.out.println(msg);
	}

	@Override
	public void onError(Throwable ex) {
		System.out.println(ex.getMessage());
		ex.printStackTrace(System.out);
	}
}
