package com.obrozo.connection;

/**
 * Receives what a TgStreamReader reports. Every call comes on one of the reader's own threads.
 */
public interface TgStreamHandler
{
	void onStatesChanged(int connectionStates);

	void onRecordFail(int flag);

	void onChecksumFail(byte[] payload, int length, int checksum);

	void onDataReceived(int datatype, int data, Object obj);
}
