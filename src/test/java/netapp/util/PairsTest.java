package netapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PairsTest
{
	/** Encoded values, non-ASCII ones too, decode to what was set. */
	@Test
	public void roundTrip() throws Exception
	{
		Pairs p = new Pairs();
		// The value includes a surrogate pair, "&" and "%", all of which the encoding must carry.
		p.set("v", "Ren\u00e9 \u65e5\u672c & 100% \ud83d\ude00");
		assertEquals(p.get("v"), new Pairs(p.toEncodedString()).get("v"));
		assertEquals("caf\u00e9 au lait", new Pairs("v=caf\u00e9+au%20lait").get("v"));
		// A "%" not followed by hex digits stays literal.
		assertEquals("50%", new Pairs("v=50%&w=1").get("v"));
	}
}
