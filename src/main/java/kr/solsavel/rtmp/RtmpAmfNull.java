/*
 * Empty class with no fields or methods of its own.
 */
package kr.solsavel.rtmp;

public class RtmpAmfNull {

}
