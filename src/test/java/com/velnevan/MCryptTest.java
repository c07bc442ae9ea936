/*
 * Checks that MCrypt and DispatchServer interoperate both ways: a hex-encoded app request decrypts
 * intact on the server, and a server answer decrypts in the app once trim drops the space padding.
 */
package com.velnevan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dispatch.DispatchServer;

public class MCryptTest
{
	@Test
	public void roundTripWithTheServerSide() throws Exception
	{
		MCrypt mcrypt = new MCrypt();
		String request = "{\"key\":\"1\",\"status\":\"order\",\"addr\":\"ул. Шипка 6\"}";
		assertEquals(request, DispatchServer.decrypt(mcrypt.bytesToHex(mcrypt.encrypt(request))));

		String answer = "{\"b3s\":\"ОТМЕНИ\",\"msg\":\"Колата идва\"}";
		assertEquals(answer, new String(mcrypt.decrypt(DispatchServer.encrypt(answer)), "UTF-8").trim());
	}
}
