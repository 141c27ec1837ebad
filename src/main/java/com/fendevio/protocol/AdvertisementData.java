package com.fendevio.protocol;

import com.fendevio.core.JSONObject;

import java.util.ArrayList;

/**
 * What a discovered device advertised: the messages in the advert packet's payload, of which the
 * DEVICE_INFORMATION (null if there is none) is kept, with the signal strength and a description
 * of the source.
 */
public class AdvertisementData {

	public final DeviceInformation information;
	public final double rssi;
	public final JSONObject source;

	public AdvertisementData(Packet packet, double rssi, JSONObject source) {
		ArrayList<Message> messages = new ArrayList<Message>();
		Message.deserialize(packet.buffer, packet.payloadIndex(), packet.buffer.length - packet.payloadIndex(), messages);
		DeviceInformation information = null;
		for(Message message : messages) {
			if(message instanceof DeviceInformation) {
				information = (DeviceInformation)message;
				break;
			}
		}
		this.information = information;
		this.rssi = rssi;
		this.source = source;
	}
}
