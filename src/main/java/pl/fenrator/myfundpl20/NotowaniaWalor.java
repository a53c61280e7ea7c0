/*
 * Holds one price bar of an instrument as text: date, open, high, low, close and volume, plus
 * SMA30, SMA200, EMA30, EMA200, SAR, RSI, MACD and MACD signal values. Only the date is ever
 * converted. getDataTime parses it through ParseDate on first use and caches the result.
 */
package pl.fenrator.myfundpl20;

import java.util.Date;

public class NotowaniaWalor {
	private String data = "", close = "", open = "", low = "", high = "", sma30 = "", sma200 ="", ema30 ="", ema200 ="", sar = "", rsi = "", macd = "", macdsig = "", vol = "";
	private Date dataTime = null;
	/**
	 * The arguments come as date, close, open, high, low, which differs from the field declaration
	 * order. Callers must follow this parameter order.
	 */
	public NotowaniaWalor(String d, String c, String o, String h, String l, String sma30, String sma200, String ema30, String ema200, String sar, String rsi, String macd, String macdsig, String vol) {
		this.data = d;
		this.close = c;
		this.open = o;
		this.high = h;
		this.low = l;
		this.sma30 = sma30;
		this.sma200 = sma200;
		this.ema30 = ema30;
		this.ema200 = ema200;
		this.sar = sar;
		this.rsi = rsi;
		this.macd = macd;
		this.macdsig = macdsig;
		this.vol = vol;
	}
	public String getClose() {
		return close;
	}
	public String getVol() {
		return vol;
	}
	public String getHigh() {
		return high;
	}
	public String getLow() {
		return low;
	}
	public String getOpen() {
		return open;
	}
	public String getData() {
		return data;
	}
	public String getSMA30() {
		return sma30;
	}
	public String getSMA200() {
		return sma200;
	}
	public String getEMA30() {
		return ema30;
	}
	public String getEMA200() {
		return ema200;
	}
	public String getSAR() {
		return sar;
	}
	public String getRSI() {
		return rsi;
	}
	public String getMACD() {
		return macd;
	}
	public String getMACDSig() {
		return macdsig;
	}
	public void setClose(String close) {
		this.close = close;
	}
	public void setOpen(String open)  {
		this.open = open;
	}
	public void setHigh(String high)  {
		this.high = high;
	}
	public void setLow(String low)  {
		this.low = low;
	}
	public void setRSI(String rsi)  {
		this.rsi = rsi;
	}
	public void setMACD(String macd)  {
		this.macd = macd;
	}
	public void setMACDSig(String macdsig)  {
		this.macdsig = macdsig;
	}
	/**
	 * data has no setter, so the cached Date stays valid. If ParseDate yields null, the next call
	 * parses again.
	 */
	public Date getDataTime() {
		if(dataTime == null) {
			ParseDate parseDate = new ParseDate(data);
			dataTime = parseDate.getDateValue();
		}
		return dataTime;
	} 
}
