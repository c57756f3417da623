/*
 * Enumerates content categories; Unknown is declared first, so its ordinal is zero.
 */
package kr.solsavel.common;

public enum ContentType_t
{
	Unknown,
	Audio,
	Video,
	Text,
	Binary,
};
