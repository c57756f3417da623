/*
 * Callback for media streams: told of each new stream's index and type, then handed each sample's
 * data.
 */
package kr.solsavel.common;

public interface MediaEventListener {

    public void onNewStream(int streamIndex, MediaType mediaType);

    public void onNewSample(PacketBuffer data);

}
