package com.jalvozo.magictool.bean;

/**
 * One chunk of a streamed answer, as the chat service sends it in JSON.
 */
public class MachineResponse {
    /** The chunk's text. */
    public String data;
    /** 1 on the last chunk of an answer. */
    public int type;
}
