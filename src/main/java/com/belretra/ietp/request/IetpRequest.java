/*
 * Pairs an event with the client info it is sent under; tests pass null info for register and
 * unregister.
 */
package com.belretra.ietp.request;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.event.IetpEvent;

/**
 * An event to send and the client information to send it with.
 */
public class IetpRequest {

	public final IetpEvent event;

	public final IetpClientInfo clientInfo;

	public IetpRequest(IetpEvent event, IetpClientInfo clientInfo) {
		this.event = event;
		this.clientInfo = clientInfo;
	}
}
