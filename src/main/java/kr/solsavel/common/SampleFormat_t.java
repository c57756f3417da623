/*
 * Lists sample format constants: None plus ten formats, five with a P suffix.
 */
package kr.solsavel.common;

public enum SampleFormat_t { None, U8, S16, S32, FLT, DBL, U8P, S16P, S32P, FLTP, DBLP }
