package com.fenrovio.fox;

/**
 * Stand-in for the engine's sound. The real AudioHelper is driven by the native engine, which is
 * not part of this project; here the game thread's calls do nothing.
 */
public class AudioHelper
{
    private static AudioHelper m_inst = new AudioHelper();

    public static AudioHelper getInstance() {return m_inst;}

    public void Initialise() {}

    public void SndInnerUpdate() {}
}
