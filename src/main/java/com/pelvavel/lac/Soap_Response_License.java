package com.pelvavel.lac;

/**
 * Answer of the online activation service: result_code 0 with the license in result_string, else the reason
 */
public class Soap_Response_License {

    private Integer result_code = 0;
    private String result_string = "";

    public Integer getResult_code() {
        return result_code;
    }

    public void setResult_code(Integer result_code) {
        this.result_code = result_code;
    }

    public String getResult_string() {
        return result_string;
    }

    public void setResult_string(String result_string) {
        this.result_string = result_string;
    }
}
