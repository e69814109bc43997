// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.core.SearchResult): the outcome code every search result carries.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        ST_EN_TOO_NEAR
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
