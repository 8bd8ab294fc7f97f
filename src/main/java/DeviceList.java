/**
 * Numeric identifiers for handset models, grouped by maker into blocks of 100, with GENERIC as -1;
 * Device.DEVICE_ID holds 300 from this table. Some names share one value, so an id alone cannot
 * tell those models apart.
 */
public class DeviceList
{
	public static final int GENERIC = -1;

	public static final int NOKIA_S30 = 0;
	public static final int NOKIA_S40_V1 = 1;
	public static final int NOKIA_S40_V2 = 2;
	public static final int NOKIA_S60_V1 = 3;
	public static final int NOKIA_S60_V2 = 4;

	public static final int SONY_K500 = 100;
	public static final int SONY_K700 = 101;
	public static final int SONY_K750 = 102;
	public static final int SONY_W900 = 103;
	public static final int SONY_K300 = 104;
	public static final int SONY_M600 = 105;

	public static final int SAMSUNG_E700 = 200;
	public static final int SAMSUNG_Z500 = 201;
	public static final int SAMSUNG_ZV10 = 202;
	public static final int SAMSUNG_E380 = 203;
	public static final int SAMSUNG_X660 = 204;
	public static final int SAMSUNG_X510 = 204;

	public static final int MOTOROLA_E770 = 300;
	public static final int MOTOROLA_E1000 = 301;
	public static final int MOTOROLA_V8 = 301;

	public static final int SIEMENS_C75 = 400;

	public static final int LG_KG800 = 500;

	public static final int SAGEM_MYV76 = 600;
}
