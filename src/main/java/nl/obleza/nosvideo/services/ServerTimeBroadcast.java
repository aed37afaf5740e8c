/*
 * Runs on the Handler that ServerTimeService posts it to. It logs the server time and posts a
 * DateRange pairing server and device time on the service's event bus.
 */
package nl.obleza.nosvideo.services;

import app.util.Logs;

import java.util.Date;

import nl.obleza.nosvideo.timerange.DateRange;

class ServerTimeBroadcast implements Runnable {
	final ServerTimeService service;
	final Date serverTime;
	final Date deviceTime;

	ServerTimeBroadcast(final ServerTimeService service, final Date serverTime,
			final Date deviceTime) {
		this.service = service;
		this.serverTime = serverTime;
		this.deviceTime = deviceTime;
	}

	@Override
	public void run() {
		Logs.info("Broadcasting server time: " + serverTime.toString());
		service.eventBus.post(new DateRange(serverTime, deviceTime));
	}
}
