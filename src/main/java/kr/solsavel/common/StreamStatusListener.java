/*
 * Declares a listener interface with no methods for implementers to supply.
 */
package kr.solsavel.common;

public interface StreamStatusListener {

}
