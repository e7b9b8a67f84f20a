package com.dsi.ant.plugins.pluginlib;

public final class R
{

    private R()
    {
    }

}
