/*
 * Unit tests cover feed parsing. GenericXmlHandler must collect text, attribute and date tags for
 * each root element. GenericTag must reformat dates, and GenericAdapter.trimHTML must strip
 * markup. The default zone is set to UTC before each test, so expected times such as 10:00 AM do
 * not shift with the machine.
 */
package com.talvetix.generic;

import static org.junit.Assert.assertEquals;

import com.talvetix.template.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericRulesTest {

	@Before
	public void utc() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	static GenericXmlHandler parse(GenericXmlHandler handler, String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace-aware parsing still passes each prefixed qualified name, such as
		// media:content, to the handler, which matches tags by those names.
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		return handler;
	}

	@Test
	public void handlerReadsTextAttributeAndDateTagsOfEachRootElement() throws Exception {
		// Each item element becomes one GenericItem. The channel's title outside any item is not
		// collected, which gives two items.
		GenericXmlHandler handler = new GenericXmlHandler("", "item");
		handler.addTag("title");
		handler.addTag("media:content", "url");
		// A thumbnail's url is kept only from the element whose height is 90, so small.png is
		// chosen over big.png. enclosure|url names the url attribute in a single string.
		handler.addTag("media:thumbnail", "height").setCheckAndDesired("90", "url");
		handler.addTag("enclosure|url");
		handler.addDateTag("pubDate");
		parse(handler, "<rss xmlns:media='m'><channel><title>Feed</title>"
				+ "<item><title>A</title><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate><media:content url='a.mp4'/>"
				+ "<media:thumbnail url='small.png' height='90'/><media:thumbnail url='big.png' height='180'/>"
				+ "<enclosure url='a.mp3'/></item>"
				+ "<item><title>B</title></item></channel></rss>");
		assertEquals(2, handler.items.size());
		GenericItem a = handler.items.get(0);
		assertEquals("A", a.get("title"));
		assertEquals("a.mp4", a.get("media:content"));
		assertEquals("small.png", a.get("media:thumbnail"));
		assertEquals("a.mp3", a.get("enclosure"));
		// The date is reformatted to the default format, and the leading zero is dropped from the
		// day.
		assertEquals("Mon, 7 Dec 2026 10:00 AM", a.get("pubDate"));
		GenericItem b = handler.items.get(1);
		assertEquals("B", b.get("title"));
		// Tags that are absent from an item read as empty strings, not null.
		assertEquals("", b.get("media:thumbnail"));
		assertEquals("", b.get("media:content"));
		assertEquals("", b.get("pubDate"));
	}

	static String date(String value, String format) {
		// The tag's result is filled in by hand, so formatDate is tested on its own without
		// parsing any XML.
		GenericTag tag = new GenericTag("d", "", true);
		tag.result = value;
		tag.formatDate(format);
		return tag.result;
	}

	@Test
	public void datesParseInThreeFormatsAndDropTheDaysLeadingZero() {
		String f = GenericTag.DEFAULT_FORMAT;
		// Three input layouts are accepted: an RFC 822 date, a weekday-first date with a two-digit
		// year, and MM/dd/yyyy. A date alone gets midnight. Text that fits none of them comes back
		// unchanged.
		assertEquals("Mon, 7 Dec 2026 10:00 AM", date("Mon, 07 Dec 2026 10:00:00 GMT", f));
		assertEquals("Mon, 7 Dec 2026 10:05 PM", date("Monday, 07-Dec-26 22:05:00 GMT", f));
		assertEquals("Thu, 17 Dec 2026 12:00 AM", date("12/17/2026", f));
		// With a custom pattern, dd keeps its zero. Only the default format drops it.
		assertEquals("07 Dec", date("Mon, 07 Dec 2026 10:00:00 GMT", "dd MMM"));
		assertEquals("soon", date("soon", f));
	}

	@Test
	public void trimHtmlDropsMarkupAndTrailingLeftovers() {
		GenericAdapter adapter = new GenericAdapter(RuntimeEnvironment.getApplication(), R.layout.blogview,
				new ArrayList<GenericItem>(), new GenericContentMap() {
					protected void mapFieldsToLayout() { }
				});
		// Tags are removed, and a trailing &nbsp; is dropped. As "Small print " shows, an ordinary
		// trailing space stays.
		assertEquals("Hello big world", adapter.trimHTML("<p>Hello <strong>big</strong> <em>world</em>&nbsp;</p>"));
		assertEquals("Tea and cake", adapter.trimHTML("<span>Tea</span> and cake<img src=\"x.png\" />"));
		assertEquals("Small print ", adapter.trimHTML("Small print <font size=\"1\">fine</font>"));
		// An img or a font element is removed with its content wherever it appears, but the spaces
		// around it stay, which is why "Cover  art" has two spaces.
		assertEquals("A B CD", adapter.trimHTML("A<img src=\"x.png\"/> B<font size=\"1\">x</font> C<p class=\"l\">D"));
		assertEquals("Cover  art", adapter.trimHTML("Cover <img src=\"a.png\"> art"));
	}
}
