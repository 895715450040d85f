/*
 * Stand-in for a live stream's SHOUTcast server: serves a WAV file on loopback as an endless stream
 * (its header once, then its samples over and over at the file's own byte rate) and, at /7.html,
 * the status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE computed from its open stream connections, its listener limit and the file.
 */
package com.fennorex.aqasatcharqiya;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StreamServer implements AutoCloseable
{
    /**
     * Serves the WAV file given as the first argument until stopped; the second argument is the
     * port (default: a free one) and the third the listener limit (default 32).
     */
    public static void main(String[] args) throws IOException
    {
        StreamServer server = new StreamServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 32);
        System.out.println("streaming " + args[0] + " at " + server.url() + " (status: " + server.url() + "7.html)");
    }

    private final ServerSocket serverSocket;
    private final String title;
    private final byte[] header;
    private final byte[] samples;
    private final int byteRate;
    private final int maxListeners;
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;

    public StreamServer(Path wav, int port, int maxListeners) throws IOException
    {
        this.maxListeners = maxListeners;
        String name = wav.getFileName().toString();
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int data = -1;
        for (int at = 12; at + 8 <= file.limit() && data < 0; at += 8 + ((file.getInt(at + 4) + 1) & ~1))
        {
            if (file.getInt(at) == 0x20746d66) // "fmt "
            {
                rate = file.getInt(at + 16);
            }
            else if (file.getInt(at) == 0x61746164) // "data"
            {
                data = at;
            }
        }
        if (rate <= 0 || data < 0)
        {
            throw new IOException(wav + " is not a WAV file");
        }
        byteRate = rate;
        // The header as sent: RIFF and data lengths of an endless stream.
        header = new byte[data + 8];
        file.get(0, header);
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(data + 4, -1);
        samples = new byte[Math.min(file.getInt(data + 4), file.limit() - data - 8)];
        file.get(data + 8, samples);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "StreamServer");
        acceptor.start();
    }

    /**
     * The stream's URL.
     */
    public String url()
    {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    @Override
    public void close() throws IOException
    {
        serverSocket.close();
        synchronized (listeners)
        {
            for (Socket listener : listeners)
            {
                listener.close();
            }
        }
    }

    private void accept()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "StreamServer client").start();
            }
            catch (IOException e)
            {
                // Closed.
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket client = socket)
        {
            client.setSoTimeout(10000);
            String request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            OutputStream out = client.getOutputStream();
            if (request != null && request.startsWith("GET /7.html"))
            {
                String body = "<html><body>" + status() + "</body></html>";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            synchronized (listeners)
            {
                if (listeners.size() >= maxListeners)
                {
                    out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                listeners.add(client);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
            try
            {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(header);
                // A tenth of a second of samples each tenth of a second, until the listener goes; a
                // file with no samples is an offline stream.
                for (int at = 0; samples.length > 0 && !serverSocket.isClosed(); )
                {
                    int count = Math.min(Math.max(1, byteRate / 10), samples.length - at);
                    out.write(samples, at, count);
                    out.flush();
                    at = (at + count) % samples.length;
                    Thread.sleep(100);
                }
            }
            finally
            {
                synchronized (listeners)
                {
                    listeners.remove(client);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went away.
        }
    }

    private String status()
    {
        synchronized (listeners)
        {
            Set<InetAddress> addresses = new HashSet<>();
            for (Socket listener : listeners)
            {
                addresses.add(listener.getInetAddress());
            }
            return listeners.size() + "," + (samples.length > 0 ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + addresses.size() + "," + byteRate * 8 / 1000 + "," + title;
        }
    }
}
