/*
 * Round-trips protocol messages through byte buffers. It checks each header layout and its payload
 * offset, and the parse of a truncated buffer. It builds a device advert packet, and turns strokes
 * into wireless and web-service JSON and back. It runs the library's test-vector check on setting,
 * upgrade and security payloads, and parses pairing URLs in each accepted form.
 */
package com.fendevio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendevio.core.EUI;
import com.fendevio.core.JSONArray;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.settings.Setting;
import com.fendevio.protocol.upgrades.Upgrade;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageWireTest {

	/**
	 * Used to make a title long enough that its length takes a second byte.
	 */
	private static String text(int length) {
		char[] chars = new char[length];
		Arrays.fill(chars, 't');
		return new String(chars);
	}

	/**
	 * The same values are rebuilt by hand as web JSON later. Type 2 stands for objectKind, argb
	 * 0xff112233 becomes "#112233", and t becomes "time".
	 */
	private static StrokeBegin strokeBegin() {
		StrokeBegin begin = new StrokeBegin().setObjectKind(2).setNibSize(30).setX(14000).setY(-5).setArgb(0xff112233).setT(1700000000123L);
		begin.setContactNumber(3);
		return begin;
	}

	/** Queues the messages into one buffer as a transport would, then parses it back. */
	private static List<Message> roundTrip(int bufferLength, Message... messages) {
		// serialize drains the queue into the buffer and lists what it wrote in sent. The size
		// check fails the test if bufferLength was too small for all the messages.
		byte[] buffer = new byte[bufferLength];
		ArrayList<Message> sent = new ArrayList<Message>();
		int written = Message.serialize(new ArrayDeque<Message>(Arrays.asList(messages)), buffer, 0, buffer.length, sent);
		assertEquals(messages.length, sent.size());
		ArrayList<Message> received = new ArrayList<Message>();
		// deserialize returns the bytes it consumed, which must equal the bytes written, so no
		// message is left half-read.
		assertEquals(written, Message.deserialize(buffer, 0, written, received));
		return received;
	}

	@Test
	public void everyHeaderLayoutReadsBackThroughDeserialize() {
		// newest is 2^53−1, the largest integer a double holds exactly.
		SyncBegin shortTitle = new SyncBegin(MessageDelivery.RESPONSE).setCompressed(true).setOldest(12L).setNewest(9007199254740991L).setTitle("board");
		SyncBegin longTitle = new SyncBegin(MessageDelivery.REQUEST).setEnableSnapshots(true).setTitle(text(130));
		Message extended = Message.createWithTypeAndDelivery(40, MessageDelivery.NOTIFICATION);
		extended.setPayload(new byte[] { 1, 2, 3 }, 0, 3, true);
		Message extendedLong = Message.createWithTypeAndDelivery(41, MessageDelivery.NOTIFICATION);
		extendedLong.setPayload(new byte[200], 0, 200, true);
		DiagnosticData emptyData = new DiagnosticData(MessageType.DIAGNOSTIC_DATA.intValue(), MessageDelivery.NOTIFICATION);
		// A null array of length zero gives an empty payload, which is checked below as
		// payloadLength 0.
		emptyData.setData(null, 0, 0);
		Message[] sent = { strokeBegin(), NullMessage.NULL_MESSAGE, new LinePath().set(-2048, 2047), shortTitle, longTitle,
				extended, extendedLong, new DeviceReset(MessageDelivery.REQUEST).setResetStrokes(true), emptyData, new StrokeEnd() };
		// fixed payload: 1-byte header; variable: opt plus 1 or 2 length bytes; extended type byte
		assertEquals(1, sent[0].payloadOffset());
		assertEquals(2, shortTitle.payloadOffset());
		assertEquals(3, longTitle.payloadOffset());
		assertEquals(3, extended.payloadOffset());
		assertEquals(4, extendedLong.payloadOffset());

		List<Message> received = roundTrip(600, sent);
		// the null message's single zero byte is skipped as padding
		List<Message> expected = new ArrayList<Message>(Arrays.asList(sent));
		// Removes the null message by equality, so the received list is one shorter and every
		// later index shifts down: the LinePath is at 1 and the first SyncBegin at 2.
		expected.remove(NullMessage.NULL_MESSAGE);
		assertEquals(expected, received);
		// List equality alone would pass a generic Message that equals a subclass, so the classes
		// are compared too.
		for(int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).getClass(), received.get(i).getClass());
		}
		LinePath line = (LinePath)received.get(1);
		assertEquals(-2048, line.dx());
		assertEquals(2047, line.dy());
		SyncBegin begin = (SyncBegin)received.get(2);
		assertEquals("board", begin.title());
		// The oldest value set as 12 reads back through since(); the long title set none, and
		// since() there is null.
		assertEquals(Long.valueOf(12), begin.since());
		assertEquals(9007199254740991L, begin.newest());
		assertEquals(text(130), ((SyncBegin)received.get(3)).title());
		assertNull(((SyncBegin)received.get(3)).since());
		assertTrue(((DeviceReset)received.get(6)).resetStrokes());
		assertEquals(0, received.get(7).payloadLength());

		// a message cut short ends parsing before it, keeping the bytes already used
		byte[] truncated = Arrays.copyOf(longTitle.buffer, longTitle.length - 1);
		// The copy drops the last byte of the encoded long-title message. Parsing must stop before
		// that message, returning 0 bytes used and adding nothing.
		ArrayList<Message> partial = new ArrayList<Message>();
		assertEquals(0, Message.deserialize(truncated, 0, truncated.length, partial));
		assertTrue(partial.isEmpty());

		// a packet's own length indicator takes two bytes from 96 up
		byte[] payload = new byte[200];
		Arrays.fill(payload, (byte)7);
		// A 300-byte packet holds a 200-byte payload whose length and bytes read back unchanged.
		Packet packet = new Packet(300).setPayloadAndOptions(payload, true, null);
		assertEquals(200, packet.payloadLength());
		assertTrue(Arrays.equals(payload, packet.payload()));
	}

	@Test
	public void advertPacketYieldsTheDeviceInformation() {
		DeviceInformation info = DeviceInformation.getDefaultDeviceInformation(new PairingUrl(EUI.parse("00:11:22:33:44:55")), null,
				KappBoardModelInfo.modelByName("kappIQ")).setFriendlyName("Room 12");
		Packet packet = new Packet(100);
		// The device information and a status message are written straight after the packet
		// header, at payloadIndex. AdvertisementData must pick the information out, and for an
		// empty packet it yields null.
		Message.serialize(new ArrayDeque<Message>(Arrays.asList(info, new DeviceStatus())), packet.buffer, packet.payloadIndex(), packet.buffer.length, new ArrayList<Message>());
		AdvertisementData advert = new AdvertisementData(packet, Double.NaN, null);
		assertEquals(info, advert.information);
		assertEquals("Room 12", advert.information.friendlyName());
		assertNull(new AdvertisementData(new Packet(100), Double.NaN, null).information);
	}

	@Test
	public void strokeSurvivesBothJsonSchemas() throws Exception {
		// The curve uses the extreme values 2047 and −2048, as the line in the header test does.
		CurvePath curve = new CurvePath().set(100, -200, 7, -8, 2047, -2048);
		curve.setContactNumber(3);
		Message[] stroke = { strokeBegin(), new LinePath().set(5, -6), curve, new CircleShape().setRadius(0xffff), new StrokeEnd() };
		// the wireless schema: binary and JSON round trips checked by the library's own test-vector run
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// In RETURN mode the run is expected to return null, and its pretty output must label
		// objectKind 2 with a comment.
		assertNull(Message.printTestVectorMessages(Message.TestVectorValidation.RETURN, new PrintStream(out, true, "UTF-8"), stroke));
		assertTrue(out.toString("UTF-8").contains("\"objectKind\": 2 /* pen */"));
		// compact output is plain JSON (TimedSnapshot re-parses it with org.json)
		org.json.JSONObject compact = new org.json.JSONObject(stroke[0].toString());
		// The message type and contact number appear as plain integer fields.
		assertEquals(MessageType.STROKE_BEGIN.intValue(), compact.getInt("message"));
		assertEquals(3, compact.getInt("contactNumber"));

		// the web-service schema: one object holds the begin and its paths; the end is implied
		JSONObject web = new JSONObject().put("type", 2).put("time", 1700000000123L).put("color", "#112233").put("x", 14000).put("y", -5).put("nibSize", 30);
		JSONArray paths = new JSONArray();
		// Only the line, curve and circle are nested as paths; the StrokeEnd is not written.
		for(int i = 1; i < 4; i++) {
			paths.put(stroke[i].toJSON(Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1));
		}
		web.put("paths", paths);
		ArrayList<Message> parsed = new ArrayList<Message>();
		// The one web object expands to five messages: the begin, three paths and the implied end.
		assertEquals(5, InkMessage.fromJSON(web, Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1, parsed));
		for(int i = 0; i < stroke.length; i++) {
			((InkMessage)parsed.get(i)).setContactNumber(3);
			// Each parsed message is given contact number 3 like the originals, then compared with
			// them as web JSON text.
			assertEquals(stroke[i].toJSON(Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1).toString(), parsed.get(i).toJSON(Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1).toString());
		}
		web.remove("paths");
		// With paths removed, the hand-built object must match the begin's own web JSON exactly,
		// including field order.
		assertEquals(web.toString(), stroke[0].toJSON(Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1).toString());
		// Type 1 with no colour must parse to a kind that isPen rejects.
		StrokeBegin eraser = (StrokeBegin)Message.createWithJsonRepresentation(new JSONObject().put("type", 1).put("time", 5).put("x", 0).put("y", 0), Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1);
		assertFalse(StrokeBegin.ObjectKind.isPen(eraser.objectKind()));
		// only notifications exist on the web
		assertNull(new StrokeBegin(MessageType.STROKE_BEGIN.intValue(), MessageDelivery.REJECTION).toJSON(Message.JsonSchema.WEB_SERVICE_PROTOCOL_V1));
	}

	@Test
	public void settingAndUpgradePayloadsSurviveTheTestVectorRun() throws Exception {
		DeviceSetting partNumber = new DeviceSetting(MessageDelivery.RESPONSE, Setting.SYSTEM_PART_NUMBER, DeviceSetting.Operation.QUERY);
		// Each setting payload is filled through its typed accessor before the test-vector run
		// checks it.
		partNumber.partNumber().setPartNumber(102567706L).setCrc(0xbeef);
		DeviceSetting touch = new DeviceSetting(MessageDelivery.RESPONSE, Setting.MOST_RECENT_TOUCH_INPUT, DeviceSetting.Operation.QUERY);
		touch.mostRecentTouchInput().setEventId(26).setX(125);
		DeviceSetting version = new DeviceSetting(MessageDelivery.RESPONSE, Setting.APP1_FIRMWARE_VERSION, DeviceSetting.Operation.QUERY)
				.setProvisionTestAdditionalPayload(new byte[] { 1, 2, 3, 4 }, 0, 4);
		ProtocolUpgrade upgrade = new ProtocolUpgrade(MessageDelivery.REQUEST, Upgrade.PACKET_LENGTH, true);
		upgrade.packetLength().setBytesPerPacket(244);
		// Part 2 of a security exchange, carrying a zeroed block of the full part size.
		SecurityExchange part = new SecurityExchange(MessageType.SECURITY_EXCHANGE.intValue(), MessageDelivery.REQUEST).setPart(2, new byte[SecurityExchangeData.PART_SIZE_BYTES]);
		Message[] messages = { partNumber, touch, version, upgrade, part };
		assertNull(Message.printTestVectorMessages(Message.TestVectorValidation.RETURN, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"), messages));
		// Upgrade 10 must survive conversion to its name and back.
		assertEquals(10, Upgrade.valueOf(Upgrade.toString(10)));
	}

	@Test
	public void pairingUrlsParseInEveryForm() {
		PairingUrl byEui = new PairingUrl(EUI.parse("00:11:22:33:44:55"));
		// Forms tried: the URL as printed, and the same upper-cased with its path put back in
		// lower case. Then the bare EUI, the identifier in format 4, and the identifier
		// upper-cased with each J written as I. All must parse to the same URL and EUI.
		for(String form : new String[] { byEui.toString(), byEui.toString().toUpperCase(java.util.Locale.ROOT).replace("/BOARD/", "/board/"), "00:11:22:33:44:55",
				PairingUrl.FORMATS[4].toString(byEui.identifier()), byEui.identifier().toUpperCase(java.util.Locale.ROOT).replace('J', 'I') }) {
			PairingUrl parsed = new PairingUrl(form);
			assertEquals(form, byEui, parsed);
			assertEquals(EUI.parse("00:11:22:33:44:55"), parsed.eui());
		}
		// An address with a port parses as IPv4 and keeps port 8080.
		PairingUrl ip = new PairingUrl("127.0.0.1:8080");
		assertEquals(PairingUrl.IPv4, ip.protocol);
		assertEquals(8080, ip.port);
		assertEquals("127.0.0.1", ip.getInetAddressString());
		assertEquals(ip, new PairingUrl(ip.toString()));
		// A web pairing URL must read back to the same string.
		String web = new PairingUrl.Web(5, "https://delta.example/session/").toString();
		assertEquals(web, new PairingUrl(web).toString());
		// Each of these strings must be refused with IllegalArgumentException.
		for(String bad : new String[] { "https://alpha.example/board/", "not a pairing url" }) {
			try {
				new PairingUrl(bad);
				fail(bad);
			}
			catch(IllegalArgumentException expected) {
			}
		}
	}
}
