/*
 * Three named constants, FILE_BEGIN, FILE_END and FILE_CURRENT, with no fields or methods.
 */
package kr.solsavel.common;

public enum Origin {
	FILE_BEGIN,
	FILE_END,
	FILE_CURRENT
}
