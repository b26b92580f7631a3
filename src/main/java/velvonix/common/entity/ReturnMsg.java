/*
 * Generic reply holder with a status code, a status message and a typed payload, which reach
 * callers as the status, statusMsg and msg fields of the JSON replies.
 */
package velvonix.common.entity;

/**
 * 接口统一返回信息
 *
 */
public class ReturnMsg<T> {
    private String status;
    private String statusMsg;
    private T msg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public T getMsg() {
        return msg;
    }

    public void setMsg(T msg) {
        this.msg = msg;
    }
}
