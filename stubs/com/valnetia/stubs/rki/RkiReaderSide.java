/*
 * Stand-in (test only): the reader's side of remote key injection, for the stand-in reader to delegate
 * to. It speaks com.landicorp.rkmssrc.DataTransfer's packet link as the reader sees it and answers the
 * RKI commands (99 30 and 42 xx) from its own state: its own signing and encryption key pairs
 * ("certificates"), its randoms, its signatures, the keys it received and their check values.
 *
 * Packet, both ways: 02 | 01 | pktNo(2) | len(2) | data | LRC | ETX, LRC = lenHi ^ lenLo ^ data...,
 * ETX 03 on the last packet of a message, 17 before. The reader acknowledges each host packet with the
 * control packet 90 06 (90 15 = NAK on a bad LRC), and sends its reply after the ACK of the last one;
 * a longer reply goes packet by packet, the next one after each host ACK. The host's ACKs get no answer.
 *
 * A link stand-in hands every payload for which isDataTransferPacket(...) is true (the SDK's reader
 * commands start with FF instead of 02 01) to onHostBytes and sends back what it returns, if not empty;
 * the stand-in reader does so through handle (StandInReader.setOtherCommandHandler(rkiReaderSide)).
 */
package com.valnetia.stubs.rki;

import com.valnetia.stubs.link.ReaderSide;
import com.valnetia.stubs.reader.StandInReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class RkiReaderSide implements StandInReader.CommandHandler {
    private static final int MAX_PACKET_DATA = 1016;
    private static final byte STATUS_OK = 0x00;
    private static final byte STATUS_FAILED = 0x01;
    private static final byte STATUS_BAD_CERTIFICATE = 0x02;
    private static final byte STATUS_BAD_SIGNATURE = 0x03;
    private static final byte STATUS_BAD_KEY_BLOCK = 0x04;
    private static final byte STATUS_OUT_OF_ORDER = 0x05;

    private final KeyPair signing = RkiCrypto.rsaKeyPair();
    private final KeyPair encryption = RkiCrypto.rsaKeyPair();
    private String keyServerHost;
    private int keyServerPort;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final Deque<byte[]> pendingPackets = new ArrayDeque<>();
    private byte[] lastPacket;

    private PublicKey serverSigning;
    private byte[] serverRandom = new byte[0];
    private byte[] deviceRandom = new byte[0];
    private byte[] hashInput;
    private int hashType;
    private int verifiedHashType = -1;
    private byte[] transportKey;
    private final List<byte[]> keys = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private boolean complete;

    /** keyServerHost/keyServerPort: the key server address given in the 99 30 handshake (a setting). */
    public RkiReaderSide(String keyServerHost, int keyServerPort) {
        this.keyServerHost = keyServerHost;
        this.keyServerPort = keyServerPort;
    }

    /** True when {@code data} is one whole DataTransfer packet (header, length, LRC and ETX all fit). */
    public static boolean isDataTransferPacket(byte[] data) {
        if (data == null || data.length < 8 || data[0] != 0x02 || data[1] != 0x01) {
            return false;
        }
        int len = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
        return data.length == len + 8 && data[len + 6] == lrc(data, 4, len + 2)
                && (data[len + 7] == 0x03 || data[len + 7] == 0x17);
    }

    /** A non-FF frame the stand-in reader got: answered with what onHostBytes returns, if anything. */
    @Override
    public void handle(byte[] command, ReaderSide.Output out) {
        byte[] reply = onHostBytes(command);
        if (reply.length > 0) {
            out.reply(reply);
        }
    }

    /** Takes bytes the host sent over the link (whole or partial packets); returns the bytes to send back (may be empty). */
    public synchronized byte[] onHostBytes(byte[] data) {
        input.write(data, 0, data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = input.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            if (buf[pos] != 0x02) {
                pos++;
                continue;
            }
            if (buf.length - pos < 6) {
                break;
            }
            int len = (buf[pos + 4] & 0xFF) << 8 | buf[pos + 5] & 0xFF;
            if (buf.length - pos < len + 8) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(buf, pos, pos + len + 8);
            pos += len + 8;
            onPacket(packet, out);
        }
        input.reset();
        input.write(buf, pos, buf.length - pos);
        return out.toByteArray();
    }

    private void onPacket(byte[] packet, ByteArrayOutputStream out) {
        if (!isDataTransferPacket(packet)) {
            write(out, packet(new byte[] {(byte) 0x90, 0x15}, 0x03));
            return;
        }
        byte[] data = Arrays.copyOfRange(packet, 6, packet.length - 2);
        byte etx = packet[packet.length - 1];
        if (data.length == 2 && data[0] == (byte) 0x90 && etx == 0x03) {
            if (data[1] == 0x06 && !pendingPackets.isEmpty()) {
                write(out, pendingPackets.poll());
            } else if (data[1] == 0x15 && lastPacket != null) {
                write(out, lastPacket);
            }
            return;
        }
        message.write(data, 0, data.length);
        write(out, packet(new byte[] {(byte) 0x90, 0x06}, 0x03));
        if (etx == 0x03) {
            byte[] command = message.toByteArray();
            message.reset();
            commands.add(command);
            byte[] reply = answer(command);
            pendingPackets.clear();
            for (int off = 0, n = 1; off < reply.length; off += MAX_PACKET_DATA, n++) {
                int end = Math.min(reply.length, off + MAX_PACKET_DATA);
                pendingPackets.add(packet(n, Arrays.copyOfRange(reply, off, end), end == reply.length ? 0x03 : 0x17));
            }
            write(out, pendingPackets.poll());
        }
    }

    private void write(ByteArrayOutputStream out, byte[] packet) {
        out.write(packet, 0, packet.length);
        lastPacket = packet;
    }

    private byte[] answer(byte[] c) {
        if (c.length >= 2 && c[0] == (byte) 0x99 && c[1] == 0x30) {
            if (keyServerHost == null) {
                return reply(c, STATUS_FAILED);
            }
            return reply(c, STATUS_OK, (keyServerHost + ";" + keyServerPort).getBytes(StandardCharsets.US_ASCII));
        }
        if (c.length < 2 || c[0] != 0x42) {
            return reply(c, STATUS_FAILED);
        }
        byte[] arg = Arrays.copyOfRange(c, 2, c.length);
        try {
            switch (c[1]) {
                case 0x0C: // algorithm info: type 1 (ignored by the host), type 2 -> RG, type 3 -> RF
                    return reply(c, STATUS_OK, new byte[] {1, 1, '1', 2, 1, '1', 3, 1, '1'});
                case 0x03: // device certificate: 31 encryption, 30 signing
                    if (arg.length == 1 && (arg[0] == 0x30 || arg[0] == 0x31)) {
                        return reply(c, STATUS_OK, (arg[0] == 0x31 ? encryption : signing).getPublic().getEncoded());
                    }
                    return reply(c, STATUS_FAILED);
                case 0x0A: // result code of the host
                    return reply(c, STATUS_OK);
                case 0x04: // key server certificate: type 00 signing, 01 encryption; pad byte; certificate
                    if (arg.length < 3) {
                        return reply(c, STATUS_FAILED);
                    }
                    PublicKey key = RkiCrypto.publicKey(Arrays.copyOfRange(arg, 2, arg.length));
                    if (arg[0] == 0x00) {
                        serverSigning = key;
                    }
                    return reply(c, STATUS_OK);
                case 0x0B: // key server random
                    serverRandom = arg;
                    return reply(c, STATUS_OK);
                case 0x02: // number of keys held
                    return reply(c, STATUS_OK, new byte[] {(byte) (keys.size() >> 8), (byte) keys.size()});
                case 0x06: // new device random
                    deviceRandom = RkiCrypto.random(8);
                    return reply(c, STATUS_OK, deviceRandom);
                case 0x07: // signature: 02 for PEDK (key count, device random, server random), 04 for PEDV (device random, check values, server random)
                    byte[] signed = arg.length == 1 && arg[0] == 0x04
                            ? RkiCrypto.concat(deviceRandom, checkValues(), serverRandom)
                            : RkiCrypto.concat(new byte[] {(byte) (keys.size() >> 8), (byte) keys.size()},
                                    deviceRandom, serverRandom);
                    return reply(c, STATUS_OK, RkiCrypto.sign(signing.getPrivate(), signed));
                case 0x0D: // check values of the keys held
                    return reply(c, STATUS_OK, checkValues());
                case 0x01: // data to hash: pad, hash type, data
                    if (arg.length < 2) {
                        return reply(c, STATUS_FAILED);
                    }
                    hashType = arg[1];
                    hashInput = Arrays.copyOfRange(arg, 2, arg.length);
                    verifiedHashType = -1;
                    return reply(c, STATUS_OK);
                case 0x00: // verify the key server's signature over the hashed data
                    if (serverSigning == null || hashInput == null
                            || !RkiCrypto.verify(serverSigning, hashInput, arg)) {
                        return reply(c, STATUS_BAD_SIGNATURE);
                    }
                    verifiedHashType = hashType;
                    return reply(c, STATUS_OK);
                case 0x08: // transport key block (AP), only after a verified PEDK signature
                    if (verifiedHashType != 0x03) {
                        return reply(c, STATUS_OUT_OF_ORDER);
                    }
                    transportKey = RkiCrypto.decryptTransportKey(encryption.getPrivate(), arg);
                    return reply(c, STATUS_OK);
                case 0x09: // key block (KB), wrapped under the transport key
                    if (verifiedHashType != 0x03 || transportKey == null) {
                        return reply(c, STATUS_OUT_OF_ORDER);
                    }
                    keys.add(RkiCrypto.unwrapKey(transportKey, arg));
                    transportKey = null;
                    verifiedHashType = -1;
                    return reply(c, STATUS_OK);
                case 0x0F: // complete injection, only after a verified PEDV signature
                    if (verifiedHashType != 0x05) {
                        return reply(c, STATUS_OUT_OF_ORDER);
                    }
                    complete = true;
                    return reply(c, STATUS_OK);
                default:
                    return reply(c, STATUS_FAILED);
            }
        } catch (GeneralSecurityException e) {
            return reply(c, c[1] == 0x04 ? STATUS_BAD_CERTIFICATE : STATUS_BAD_KEY_BLOCK);
        }
    }

    private byte[] checkValues() {
        ByteArrayOutputStream kv = new ByteArrayOutputStream();
        for (byte[] key : keys) {
            kv.write(RkiCrypto.checkValue(key), 0, 3);
        }
        return kv.toByteArray();
    }

    /** Reply data: the command's first byte, a status byte, then the payload. */
    private static byte[] reply(byte[] command, byte status, byte[]... payload) {
        return RkiCrypto.concat(new byte[] {command[0], status}, payload.length == 0 ? new byte[0] : payload[0]);
    }

    private static byte[] packet(byte[] data, int etx) {
        return packet(1, data, etx);
    }

    private static byte[] packet(int number, byte[] data, int etx) {
        byte[] p = new byte[data.length + 8];
        p[0] = 0x02;
        p[1] = 0x01;
        p[2] = (byte) (number >> 8);
        p[3] = (byte) number;
        p[4] = (byte) (data.length >> 8);
        p[5] = (byte) data.length;
        System.arraycopy(data, 0, p, 6, data.length);
        p[data.length + 6] = lrc(p, 4, data.length + 2);
        p[data.length + 7] = (byte) etx;
        return p;
    }

    private static byte lrc(byte[] b, int from, int count) {
        byte x = 0;
        for (int i = from; i < from + count; i++) {
            x ^= b[i];
        }
        return x;
    }

    /** The keys received so far (clear, 16 bytes each), in order. */
    public synchronized List<byte[]> getReceivedKeys() {
        return new ArrayList<>(keys);
    }

    /** Whole commands received (data of the host's messages), in order. */
    public synchronized List<byte[]> getCommands() {
        return new ArrayList<>(commands);
    }

    /** True once 42 0F ended a verified injection. */
    public synchronized boolean isInjectionComplete() {
        return complete;
    }
}
