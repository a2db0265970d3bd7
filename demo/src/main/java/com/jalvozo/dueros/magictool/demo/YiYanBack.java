package com.jalvozo.dueros.magictool.demo;

/**
 * Unity's side of the demo: the chunks of an answer, the user's recognized speech, and the whole
 * speech once recognition ends. Called on the chat connection's or the recognizer's thread.
 */
public interface YiYanBack {
    void onBackText(String text);

    void onMyText(String text);

    void onMyFINALText(String text);
}
