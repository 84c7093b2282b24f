/*
 * Holds packaging and transmission settings as a plain mutable bean. Each setter stores its value
 * with no checks and each getter returns it unchanged, so callers must keep any range rules. The
 * two insert flags start false and every numeric field starts at zero until it is set.
 */
package com.selnelor.hiloader.util.ssu;

public class SsuPackageOptions
{

    private boolean insertLinkedDescriptorBtn = false;
    private boolean insertEmptyPacket = false;
    /**
     * The combo settings are stored as plain ints; this class gives their values no meaning.
     */
    private int upgradeTypeCombo;
    private int transferModeCombo;
    private int symbolRate;
    private int validSymbolRate;
    /**
     * Stored as a long, while cableFrequency below is a double; this class fixes no unit for
     * either.
     */
    private long centreFrequency;
    private int bandWidth;
    private int constellation;
    private int cableModulation;
    private double cableFrequency;

    public void setInsertLinkedDescriptorBtn(boolean insertLinkedDescriptorBtn)
    {
        this.insertLinkedDescriptorBtn = insertLinkedDescriptorBtn;
    }

    /**
     * Declared among the methods but works like the other fields: zero until set.
     */
    private int numberUpgradeFile;

    public int getNumberUpgradeFile()
    {
        return numberUpgradeFile;
    }

    public void setNumberUpgradeFile(int numberUpgradeFile)
    {
        this.numberUpgradeFile = numberUpgradeFile;
    }

    public long getCentreFrequency()
    {
        return centreFrequency;
    }

    public void setCentreFrequency(long centreFrequency)
    {
        this.centreFrequency = centreFrequency;
    }

    public int getBandWidth()
    {
        return bandWidth;
    }

    public void setBandWidth(int bandWidth)
    {
        this.bandWidth = bandWidth;
    }

    public int getConstellation()
    {
        return constellation;
    }

    public void setConstellation(int constellation)
    {
        this.constellation = constellation;
    }

    /**
     * Boolean getters use the get prefix rather than is, which matters to tools that find
     * properties by JavaBeans naming rules.
     */
    public boolean getInsertLinkedDescriptorBtn()
    {
        return this.insertLinkedDescriptorBtn;
    }

    public void setInsertEmptyPacket(boolean insertEmptyPacket)
    {
        this.insertEmptyPacket = insertEmptyPacket;
    }

    public boolean getInsertEmptyPacket()
    {
        return this.insertEmptyPacket;
    }

    public int getTransferModeCombo()
    {
        return transferModeCombo;
    }

    public void setTransferModeCombo(int transferModeCombo)
    {
        this.transferModeCombo = transferModeCombo;
    }

    public int getSymbolRate()
    {
        return symbolRate;
    }

    public void setSymbolRate(int symbolRate)
    {
        this.symbolRate = symbolRate;
    }

    public int getValidSymbolRate()
    {
        return validSymbolRate;
    }

    public void setValidSymbolRate(int validSymbolRate)
    {
        this.validSymbolRate = validSymbolRate;
    }

    public int getCableModulation()
    {
        return cableModulation;
    }

    public void setCableModulation(int cableModulation)
    {
        this.cableModulation = cableModulation;
    }

    public double getCableFrequency()
    {
        return cableFrequency;
    }

    public void setCableFrequency(double cableFrequency)
    {
        this.cableFrequency = cableFrequency;
    }

    public int getUpgradeTypeCombo()
    {
        return upgradeTypeCombo;
    }

    public void setUpgradeTypeCombo(int upgradeTypeCombo)
    {
        this.upgradeTypeCombo = upgradeTypeCombo;
    }
}
