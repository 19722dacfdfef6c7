package com.obrozo.connection;

// Releases the shared stream reader off the calling thread.
final class ReaderDestroyer extends Thread
{
    @Override
    public final void run()
    {
        // With no reader set, nothing is destroyed and onDestroyed is never called.
        if (TgStreamReader.reader != null)
        {
            TgStreamReader.reader.destroy();
            // Called only after destroy has returned.
            TgStreamReader.onDestroyed(null);
        }
    }
}
