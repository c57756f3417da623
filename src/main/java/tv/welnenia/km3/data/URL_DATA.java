package tv.welnenia.km3.data;

/**
 * One page of the main pager. isType: 0 = left, 1 = center, 2 = right.
 */
public class URL_DATA {
    public String url;
    /**
     * Type 1 is the page APP_DATA saves as CENTER_URL and Adapter_Main leaves for MainActivity to
     * load.
     */
    public int isType;
}
