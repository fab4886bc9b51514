/*
 * Runs RKMSInjection.InjectionJob once per case against a stub key server, reached through a
 * Bluetooth reader rig, and checks the byte it returns for each canned server answer. The cases
 * cover ERRO codes that map to their own results, an unmapped code, another request's answer, a
 * missing AO, and PEDI answers with and without their CC and CD values.
 */
package com.landicorp.rkmssrc;

import static org.junit.Assert.assertEquals;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.ReaderRig;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.stubs.rki.KeyServer;
import com.valnetia.stubs.rki.RkiReaderSide;

import java.math.BigInteger;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How RKMSInjection reads the key server's answer to PEDI: its tags, and the ERRO codes it maps. */
@RunWith(RobolectricTestRunner.class)
public class RkmsMessageRulesTest {

    @Test
    public void pediAnswerTagsAndErroCodes() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        byte[] key = rsa.generateKeyPair().getPublic().getEncoded();
        // Pads the unsigned hex to two digits per key byte, so a leading zero nibble survives:
        // bytes 00 1A 2B give "001A2B", not "1A2B".
        String cert = String.format("%0" + key.length * 2 + "X", new BigInteger(1, key));
        // Expected values are ints narrowed to byte at the assert; 73 is written in decimal and
        // equals 0x49.
        Object[][] cases = {
                {"[AOERRO;AM01;]", 0x50}, {"[AOERRO;AM19;]", 0x59}, {"[AOERRO;AM65;]", 0x64},
                {"[AOERRO;AM82;]", 0x74}, {"[AOERRO;AM05;]", 0x01}, // 05 is not mapped
                {"[AOPEDK;AM04;]", 0x01}, // another request's answer is no ERRO
                {"[ANY;AM04;]", 0x47}, // no AO
                {"[AOPEDI;ANN;]", 73}, {"[AOPEDI;ANX;]", 0x01},
                {"[AOPEDI;ANY;CC" + cert + ";RD0102;]", 0x30}, // no CD
                {"[AOPEDI;ANY;CD" + cert + ";]", 0x31}, // CD taken, no CC
                {"[AOPEDI;ANY;CD" + cert + "]", 0x30}, // a value needs its ';'
        };
        try (KeyServer server = new KeyServer().start();
             ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            rig.reader.setOtherCommandHandler(new RkiReaderSide(server.getHost(), server.getPort()));
            CommunicationManagerBase link = CommunicationManagerBase.getInstance(
                    DeviceCommunicationChannel.BLUETOOTH, ReaderRig.context());
            for (Object[] c : cases) {
                // Queued before each job so every InjectionJob sees only its own case's answer; a
                // fresh RKMSInjection per case keeps state from passing between cases.
                server.answerNextWith((String) c[0]);
                assertEquals((String) c[0], (byte) (int) c[1], new RKMSInjection().InjectionJob(link, "G", null));
            }
        }
    }
}
