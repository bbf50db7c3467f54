/*
 * Checks what Parser.expand writes for each form of page: variables with defaults, tests,
 * arithmetic, choices and indexes; iterators over a name's children; escapes; registry fallback;
 * macro tags; and includes. Each case expands in a fresh NestedPairs scope filled from name, value
 * pairs.
 */
package netapp.mml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.Registry;
import netapp.util.RegistryPairs;

/** What each form of a page expands to, through Parser.expand. */
public class ParserTest
{
	/** Expands page with a Parser on a page scope over parent holding the name, value pairs. */
	private static String expand(Pairs parent, String page, String... pairs) throws Exception
	{
		NestedPairs scope = new NestedPairs(parent);
		// Pairs are read two at a time, so an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < pairs.length; i += 2)
			scope.set(pairs[i], pairs[i + 1]);
		StringWriter out = new StringWriter();
		new Parser(scope).expand(page, out);
		return out.toString();
	}

	/** The iterators' order is the scopes' own: compares the blank-separated words, blanks kept. */
	private static void assertWords(String expected, String actual)
	{
		// The -1 limit keeps trailing empty words, so a trailing separator must match too.
		String[] e = expected.split(" ", -1), a = actual.split(" ", -1);
		Arrays.sort(e);
		Arrays.sort(a);
		assertEquals(Arrays.toString(e), Arrays.toString(a));
	}

	@Test
	public void variables() throws Exception
	{
		assertEquals("hello||d|hello|y||Y|N|on|",
			     expand(null, "${x}|${none}|${e:-d}|${x:-d}|${x:+y}|${e:+y}|${x:?Y:N}|${e:?Y:N}|${x:?on}|${e:?on}",
				    "x", "hello", "e", ""));
		// Each operation starts from n's own 7, not the previous result: 7+3=10, 7-0.5=6.5,
		// 7*3=21, 7/2=3 in whole numbers, 7/2.0=3.5; with d at 7.5, 7.5/2=3.75. The choices map
		// f's b to B and fall to the default D for x.
		assertEquals("10|6.5|21|3|3.5|B|D|[hello]|10.5|3.75",
			     expand(null, "${n:=+3}|${n:=-0.5}|${n:=*3}|${n:=/2}|${n:=/2.0}|${f:=a?A:b?B:?D}|${x:=a?A:b?B:?D}|${x:~[%s]}|${d:=+3}|${d:=/2}",
				    "n", "7", "f", "b", "x", "hello", "d", "7.5"));
		// Indexes count from 0 over blank-separated words unless a separator comes first: list[1]
		// is b, v[,2] is r, and an empty or unset index gives the first word.
		assertEquals("b|r|c|NAME q|q|a|a",
			     expand(null, "${list[1]}|${v[,2]}|${list[${i}]}|${name}|${name[1]}|${list[]}|${list[${none}]}",
				    "list", "a b c", "v", "p,q,r", "i", "2", "name", "NAME q"));
	}

	@Test
	public void iterators() throws Exception
	{
		String[] y = { "y.a", "1", "y.a.d", "3", "y.b", "2", "y.c.e", "4" };
		// c is listed as a child though only y.c.e has a value, while the =* forms give values of
		// direct children only.
		assertWords("a b c", expand(null, "${y.*}", y));
		assertWords("a a.d b c.e", expand(null, "${y.+*}", y));
		assertWords("1 2", expand(null, "${y.=*}", y));
		assertWords("1 2 3 4", expand(null, "${y.+=*}", y));
		assertWords("a=1 b=2", expand(null, "${y.*=*}", y));
		assertWords("a=1 a.d=3 b=2 c.e=4", expand(null, "${y.+*=*}", y));
		assertWords("a:1; b:2; ", expand(null, "${y.*=*:~%s:%s; }", y));
		assertEquals("3 4", expand(null, "${y.#} ${y.+#}", y));
	}

	@Test
	public void escapes() throws Exception
	{
		assertEquals("${x} <b>X</b> cost 5$", expand(null, "\\${x} \\<b>${x}</b> cost 5$", "x", "X"));
		assertEquals("a\\", expand(null, "a\\"));
		assertEquals("\\", expand(null, "\\"));
		// A $ before $ or before a tag stays literal, and a value set from an escaped ${x} is
		// written out unexpanded.
		assertEquals("$X $3 ${x}", expand(null, "$${x} $<format pattern=\"0\" value=\"3\"/> <set c=\"\\${x}\"/>${c}", "x", "X"));
	}

	/** Names a page leaves unset are the registry's, with or without "reg.". */
	@Test
	public void registry() throws Exception
	{
		Registry.set("mmltest.tz", "Europe/Paris");
		Registry.set("mmltest.a", "1");
		Registry.set("mmltest.b.c", "2");
		try
		{
			// The page's mmltest.a hides the registry's, and mmltest.# counts tz, a and b.
			assertEquals("Europe/Paris|Europe/Paris|page|3|",
				     expand(new RegistryPairs(), "${mmltest.tz}|${reg.mmltest.tz}|${mmltest.a}|${mmltest.#}|${mmltest.none}",
					    "mmltest.a", "page"));
			assertWords("a=page tz=Europe/Paris", expand(new RegistryPairs(), "${mmltest.*=*}", "mmltest.a", "page"));
		}
		finally
		{
			Registry.deleteTree("mmltest.");
		}
	}

	@Test
	public void macros() throws Exception
	{
		String[] x = { "x", "X", "total", "0" };
		// total sums to 6 through set; the paired loop leaves j empty on the third pass; an inner
		// loop leaves the outer ${_} as it was.
		assertEquals("[1][2][3]6|1x;2y;3;|[1][2]",
			     expand(null, "<for in=\"1 2 3\">[${_}]<set total=\"${total:=+${_}}\"/></for>${total}"
				    + "|<for in=\"1,2,3\" index=i separator=\",\" in2=\"x,y\" index2=j>${i}${j};</for>"
				    + "|<for in=\"1 2\">[<for in=\"a\"/>${_}]</for>", x));
		// Tag names match regardless of case, and a self-closing if takes no else.
		assertEquals("b|c|ab", expand(null, "<if condition=\"${x}\"><if condition=\"${e}\">a<else>b</if><else>c</if>"
					   + "|<IF condition=\"${e}\">a<else>c</if>|<if condition=\"${x}\">a<if condition=\"${e}\"/>b<else>c</if>", x));
		assertEquals("1,234.50|0", expand(null, "<format pattern=\"#,##0.00\" value=\"${v}\"/>|<format pattern=\"0\" value=\"zz\"/>",
						  "v", "1234.5"));
		assertEquals("<b>hi X</b>|<b></b>",
			     expand(null, "<define name=\"bold\"><b>${contents}</b></define><BOLD>hi ${x}</bold>|<bold/>", x));
		// result m stores the sum 2 and writes nothing; add with no operand writes 0; the
		// remaining three forms write nothing.
		assertEquals("X|2|0|||", expand(null, "<variable name=\"x\"/>|<variable name=\"total\" operation=\"add\" operand=\"2\" result=\"m\"/>${m}"
						+ "|<variable name=\"total\" operation=\"add\"/>|<variable name=\"e\" operation=\":-\"/>"
						+ "|<variable name=\"x\" operation=\":?\"/>|<variable name=\"x\" operation=\":=\" pattern1=\"X\"/>", x));
		assertEquals("<p align=X><foo a=\"X\">t</foo><!-- X --></p>",
			     expand(null, "<p align=${x}><foo a=\"${x}\">t</foo><!-- ${x} --></p>", x));
	}

	@Test
	public void include() throws Exception
	{
		Path d1 = Files.createTempDirectory("mml"), d2 = Files.createTempDirectory("mml");
		Files.write(d1.resolve("vals.nv"), "who=nv ${x}\n\nflag\n".getBytes());
		Files.write(d2.resolve("part.mml"), "[${who}]<set seen=\"yes\"/>".getBytes());
		Files.write(d2.resolve("vals.nv"), "who=second\n".getBytes());
		// vals.nv comes from the first search-path folder, its value expanding ${x}; a blank line
		// is skipped and a bare name is set to 1; part.mml is expanded in place and its set
		// reaches the page; a missing file becomes an HTML comment.
		assertEquals("[nv X]yes 1 <!-- File none.mml not found. -->",
			     expand(null, "<include file=\"vals.nv\"/><include file=\"part.mml\"/>${seen} ${flag} <include file=\"none.mml\"/>",
				    "x", "X", "mml.searchPath", d1 + ":" + d2));
		for (Path p : new Path[] { d1.resolve("vals.nv"), d2.resolve("part.mml"), d2.resolve("vals.nv"), d1, d2 })
			Files.delete(p);
	}
}
