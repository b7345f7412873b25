/*
 * Checks how ParseGenTag splits a string into text parts and %name{...}name% tags, giving each
 * part a type and code. It also checks that printOriginal rebuilds the input exactly and that a
 * tag without a closing marker fails.
 */
package com.zenriza.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParseGenTagTest {

	@Test
	void splitsTextAndTagsInOrderAndRebuildsTheText() throws Exception {
		// The tag name s(rhino) keeps its parentheses, and its closing marker repeats the full
		// name.
		String text = " hello %x{ test }x% mid %s(rhino){code}s(rhino)% end";
		ParseGenTag p = new ParseGenTag(text);
		assertEquals(List.of("text", "x", "text", "s(rhino)", "text"), p.parts.stream().map(t -> t.type).toList());
		assertEquals(List.of(" hello ", " mid ", " end"), p.getParts("text"));
		assertEquals(List.of(" test "), p.getParts("x"));
		assertEquals(List.of("code"), p.getParts("s(rhino)"));
		assertEquals(text, p.printOriginal());
	}

	@Test
	void adjacentTagsPlainTextAndEmptyText() throws Exception {
		ParseGenTag adjacent = new ParseGenTag("%x{a}x%%y{b}y%");
		assertEquals(List.of("x", "y"), adjacent.parts.stream().map(t -> t.type).toList());
		assertEquals("%x{a}x%%y{b}y%", adjacent.printOriginal());
		assertEquals(List.of("no tag {here}"), new ParseGenTag("no tag {here}").getParts("text"));
		// Empty input yields no parts at all, not one empty text part.
		assertEquals(0, new ParseGenTag("").size());
		// The search goes on after the closing marker, not inside the tag
		assertEquals(List.of("a%y{", " b{c"), new ParseGenTag("%x{a%y{}x% b{c").parts.stream().map(t -> t.code).toList());
	}

	@Test
	void missingClosingTagIsAnError() {
		// The error message names the closing marker it expected, here }x%.
		Exception e = assertThrows(Exception.class, () -> new ParseGenTag(" %x{ test coucouc"));
		assertTrue(e.getMessage().contains("}x%"), e.getMessage());
	}
}
