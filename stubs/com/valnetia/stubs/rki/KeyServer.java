/*
 * Stand-in (test only) for the remote key server (RKMS) that com.landicorp.rkmssrc.RKMSInjection talks to
 * over TCP. It listens on the loopback address (port 0 = any free port, see getPort()) and speaks the
 * protocol for real: ASCII messages "[" + TAGvalue; ... + "]", hex values in upper case.
 *   PEDI -> its signing and encryption certificates (CD, CC) and a random (RD)
 *   PEDK -> the next key of the reader's device group, one per request: AP (transport key encrypted for
 *           the reader's encryption certificate), KB (the key wrapped under the transport key), KN (keys
 *           still to come; 0 ends the loop), RD, CE, KA (its signature over what RKMSInjection hashes)
 *   PEDV -> BBY, RD, CE, KA once the reader's check values (KV) match the keys it sent
 *   ERRO with an AM code for a device group it does not serve, a request that lacks a field, a request
 *        out of order, a bad certificate, a bad signature or wrong check values.
 * It checks the reader's signatures (KA) with the reader's signing certificate (CD of PEDI). Its key pairs,
 * randoms and keys are made per session. Each session keeps the keys it sent, for tests.
 * answerNextWith(raw) makes it send a given message instead of its own answer to the next request.
 */
package com.valnetia.stubs.rki;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeyServer implements Closeable {
    /** AM codes of the ERRO reply (RKMSInjection maps them: 01->0x50, 02->0x51, 03->0x52, 04->0x53, 06->0x54, 08->0x55, 09->0x56). */
    public static final String AM_UNKNOWN_REQUEST = "01";
    public static final String AM_OUT_OF_ORDER = "02";
    public static final String AM_MISSING_FIELD = "03";
    public static final String AM_UNKNOWN_GROUP = "04";
    public static final String AM_BAD_CERTIFICATE = "06";
    public static final String AM_BAD_SIGNATURE = "08";
    public static final String AM_BAD_CHECK_VALUE = "09";

    private final Map<String, Integer> groups = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Queue<String> scripted = new ConcurrentLinkedQueue<>();
    private volatile ServerSocket serverSocket;

    /** Serves device group {@code group} with {@code keyCount} keys (made anew in each session). */
    public KeyServer serve(String group, int keyCount) {
        groups.put(group, keyCount);
        return this;
    }

    /** The next request (of any session) is answered with {@code raw} as it stands, not by the protocol. */
    public KeyServer answerNextWith(String raw) {
        scripted.add(raw);
        return this;
    }

    /** Listens on the loopback address, on any free port. */
    public KeyServer start() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "KeyServer-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Session s : sessions) {
            s.socket.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Session s = new Session(serverSocket.accept());
                sessions.add(s);
                Thread t = new Thread(s::run, "KeyServer-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    /** One connection of RKMSInjection: PEDI, PEDK until no key remains, PEDV. */
    public final class Session {
        private final Socket socket;
        private final List<byte[]> keysSent = new CopyOnWriteArrayList<>();
        private final KeyPair signing = RkiCrypto.rsaKeyPair();
        private final KeyPair encryption = RkiCrypto.rsaKeyPair();
        private List<byte[]> keys;
        private PublicKey readerSigning;
        private PublicKey readerEncryption;
        private byte[] lastRandom;

        Session(Socket socket) {
            this.socket = socket;
        }

        /** The clear keys sent in this session, in order (each as 16 bytes). */
        public List<byte[]> getKeysSent() {
            return Collections.unmodifiableList(keysSent);
        }

        private void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                String request;
                while ((request = readMessage(in)) != null) {
                    String reply = scripted.isEmpty() ? answer(request) : scripted.poll();
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException closed) {
                // host closed the connection
            }
        }

        private String answer(String request) {
            Map<String, String> f = fields(request);
            String ao = f.get("AO");
            try {
                if (ao == null) {
                    return error(AM_MISSING_FIELD);
                }
                switch (ao) {
                    case "PEDI":
                        return pedi(f);
                    case "PEDK":
                        return pedk(f);
                    case "PEDV":
                        return pedv(f);
                    default:
                        return error(AM_UNKNOWN_REQUEST);
                }
            } catch (IllegalArgumentException badHex) {
                return error(AM_MISSING_FIELD);
            } catch (GeneralSecurityException e) {
                return error(AM_BAD_CERTIFICATE);
            }
        }

        private String pedi(Map<String, String> f) throws GeneralSecurityException {
            if (!has(f, "VS", "DG", "RG", "RF", "CC", "CD", "CE")) {
                return error(AM_MISSING_FIELD);
            }
            Integer count = groups.get(f.get("DG"));
            if (count == null) {
                return error(AM_UNKNOWN_GROUP);
            }
            if (keys != null) {
                return error(AM_OUT_OF_ORDER);
            }
            readerEncryption = RkiCrypto.publicKey(RkiCrypto.unhex(f.get("CC")));
            readerSigning = RkiCrypto.publicKey(RkiCrypto.unhex(f.get("CD")));
            keys = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                keys.add(RkiCrypto.random(16));
            }
            lastRandom = RkiCrypto.random(8);
            return "[AOPEDI;ANY;CD" + RkiCrypto.hex(signing.getPublic().getEncoded())
                    + ";CC" + RkiCrypto.hex(encryption.getPublic().getEncoded())
                    + ";RD" + RkiCrypto.hex(lastRandom) + ";]";
        }

        private String pedk(Map<String, String> f) throws GeneralSecurityException {
            if (!has(f, "FC", "CE", "KN", "RD", "KA")) {
                return error(AM_MISSING_FIELD);
            }
            if (keys == null || keysSent.size() == keys.size()) {
                return error(AM_OUT_OF_ORDER);
            }
            int readerKeys = Integer.parseInt(f.get("KN"));
            byte[] deviceRandom = RkiCrypto.unhex(f.get("RD"));
            byte[] signed = RkiCrypto.concat(new byte[] {(byte) (readerKeys >> 8), (byte) readerKeys},
                    deviceRandom, lastRandom);
            if (!RkiCrypto.verify(readerSigning, signed, RkiCrypto.unhex(f.get("KA")))) {
                return error(AM_BAD_SIGNATURE);
            }
            byte[] key = keys.get(keysSent.size());
            byte[] transportKey = RkiCrypto.random(16);
            byte[] ap = RkiCrypto.encryptTransportKey(readerEncryption, transportKey);
            byte[] kb = RkiCrypto.wrapKey(transportKey, key);
            keysSent.add(key);
            int remaining = keys.size() - keysSent.size();
            lastRandom = RkiCrypto.random(8);
            byte[] ka = RkiCrypto.sign(signing.getPrivate(), RkiCrypto.concat(
                    RkiCrypto.remainingKeysField(remaining), new byte[] {'Y'}, ap, kb, deviceRandom, lastRandom,
                    new byte[] {1}));
            return "[AOPEDK;KN" + remaining + ";ANY;AP" + RkiCrypto.hex(ap) + ";KB" + RkiCrypto.hex(kb)
                    + ";RD" + RkiCrypto.hex(lastRandom) + ";CE1;KA" + RkiCrypto.hex(ka) + ";]";
        }

        private String pedv(Map<String, String> f) throws GeneralSecurityException {
            if (!has(f, "CE", "RD", "KV", "KA")) {
                return error(AM_MISSING_FIELD);
            }
            if (keys == null || keysSent.size() != keys.size()) {
                return error(AM_OUT_OF_ORDER);
            }
            byte[] deviceRandom = RkiCrypto.unhex(f.get("RD"));
            byte[] kv = RkiCrypto.unhex(f.get("KV"));
            if (!RkiCrypto.verify(readerSigning, RkiCrypto.concat(deviceRandom, kv, lastRandom),
                    RkiCrypto.unhex(f.get("KA")))) {
                return error(AM_BAD_SIGNATURE);
            }
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (byte[] key : keysSent) {
                expected.write(RkiCrypto.checkValue(key), 0, 3);
            }
            if (!Arrays.equals(kv, expected.toByteArray())) {
                return error(AM_BAD_CHECK_VALUE);
            }
            lastRandom = RkiCrypto.random(8);
            byte[] ka = RkiCrypto.sign(signing.getPrivate(),
                    RkiCrypto.concat(new byte[] {'Y'}, deviceRandom, lastRandom, new byte[] {1}));
            return "[AOPEDV;BBY;RD" + RkiCrypto.hex(lastRandom) + ";CE1;KA" + RkiCrypto.hex(ka) + ";]";
        }
    }

    private static String error(String am) {
        return "[AOERRO;AM" + am + ";]";
    }

    private static boolean has(Map<String, String> f, String... tags) {
        for (String t : tags) {
            if (f.get(t) == null || f.get(t).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Fields of "[TAGvalue;TAGvalue;...]", first occurrence of each tag. */
    private static Map<String, String> fields(String message) {
        Map<String, String> f = new LinkedHashMap<>();
        int start = message.indexOf('[') + 1;
        int end = message.lastIndexOf(']');
        for (String field : message.substring(start, Math.max(start, end)).split(";")) {
            if (field.length() >= 2) {
                f.putIfAbsent(field.substring(0, 2), field.substring(2));
            }
        }
        return f;
    }

    /** Reads one message up to and including ']'; null at end of stream. */
    private static String readMessage(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (c == ']') {
                return sb.toString();
            }
        }
        return null;
    }
}
