/*
 * Serves the session REST endpoints through Dubbo. Login checks a fixed username and password,
 * moves the HTTP session to a new id and stores under that id a JSON array of the URIs the caller
 * may use, which getSession reads back. ElapsedTimeFilter checks that same Redis entry on every
 * non-exempt call, so the new session id must be sent afterwards as the jsessionid header. The
 * test endpoints return fixed messages.
 */
package velvonix.service.session.service.impl;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.springframework.stereotype.Component;

import service.facade.session.service.SessionService;

import velvonix.common.entity.ReturnMsg;
import velvonix.service.session.util.JRedisClient;

@Path("sessionService")
@Component("sessionService")
@Consumes({"application/json", "application/xml"})
@Produces({"application/json; charset=UTF-8", "text/plain; charset=UTF-8"})
public class SessionServiceImpl implements SessionService {

    /**
     * 根据jsessionid获取相对应的session信息
     *
     * @return
     */
    @GET
    @Path("/getSession")
    @Override
    public Object getSession(@QueryParam("jsessionid") String jsessionid) {
        // The expired case and the found case both report status 0 and differ only in the msg
        // payload, a text or a list; status 1 is used only when reading Redis throws.
        ReturnMsg<Object> msg = new ReturnMsg<>();
        try {
            JRedisClient.getInstance();
            String token = JRedisClient.get(jsessionid);
            if (token == null || "".equals(token.trim())) {
                msg.setStatus("0");
                msg.setMsg("该用户的session信息已过期！");
            } else {
                System.out.println("=============" + token);
                msg.setStatus("0");
                // The value is fetched a second time instead of parsing token, and it is expected
                // to be a JSON array of strings, as login writes it.
                List<String> list = JSON.parseArray(JRedisClient.get(jsessionid), String.class);
                msg.setMsg(list);
            }
        } catch (Exception e) {
            System.out.println("连接不了redis");
            msg.setStatus("1");
            msg.setStatusMsg("连接不了redis");
        }
        return msg;
    }

    /**
     * 测试dubbo框架
     * @return
     */
    @GET
    @Path("/test")
    public Object test() {
        // Unlike login, this path is not exempt in the filter, so it needs a live jsessionid whose
        // list contains /sessionService/test.
        ReturnMsg<Object> msg = new ReturnMsg<>();
        System.out.println("=============hello");
        msg.setStatus("0");
        msg.setMsg("hello");
        return msg;
    }

    @GET
    @Path("/test1")
    public Object test1() {
        // test1 is never placed in the list that login writes, so the filter answers it with 401
        // for any session created by login.
        ReturnMsg<Object> msg = new ReturnMsg<>();
        System.out.println("=============hello");
        msg.setStatus("0");
        msg.setMsg("sample user");
        return msg;
    }

    /**
     * 登录获取权限列表
     *
     * @param data
     * @return
     */
    @POST
    @Path("/login")
    public Object login(String data) throws IOException {
        ReturnMsg<Object> msg = new ReturnMsg<>();
        JSONObject jsonObject = JSON.parseObject(data);
        // list holds the URIs granted on login; list1 is the same array as read back from Redis
        // and becomes the reply payload.
        List<String> list = new ArrayList<>();
        List<String> list1 = null;
        String username = jsonObject.getString("username");
        String password = jsonObject.getString("password");
        HttpServletRequest req = RpcContext.getContext().getRequest(HttpServletRequest.class);
        // getSession() creates a session when none exists. On login its id is changed, so an id the
        // client held before is never the key it must send later as the jsessionid header.
        HttpSession httpSession = req.getSession();
        if ("sample".equals(username) && "<PASSWORD>".equals(password)) {
            if (httpSession != null) {
                req.changeSessionId();
                String sessionId = httpSession.getId();
                //sessionId只输出掩码，不把会话标识写进日志
                System.out.println("===========sessionId===========" + (sessionId == null ? null : "******"));
                // These two entries are the whole grant: adding a URI here is what lets the filter
                // pass it, and each entry must match a request URI exactly.
                list.add("/sessionService/getSession");
                list.add("/sessionService/test");
                String sessionMessage = JSON.toJSONString(list);
                try {
                    JRedisClient.getInstance();
                    boolean isOk = JRedisClient.set(sessionId, 1800, sessionMessage);
                    System.out.println("=================" + isOk);
                    if (isOk) {
                        // The reply is built from what Redis returns rather than from list, so a
                        // successful reply confirms that the stored value parses as a string
                        // array.
                        list1 = JSON.parseArray(JRedisClient.get(sessionId), String.class);
                        System.out.println("=============输出测试的jedis值============" + list1);
                    } else {
                        msg.setStatus("1");
                        msg.setStatusMsg("登录失败！");
                        return msg;
                    }
                } catch (Exception e) {
                    // A Redis failure and a rejected write give the same status 1 reply as wrong
                    // credentials, so the client cannot tell them apart.
                    System.out.println("连接不到redis服务器！");
                    msg.setStatus("1");
                    msg.setStatusMsg("登录失败！");
                    return msg;
                }
            }
            msg.setMsg(list1);
            msg.setStatus("0");
            msg.setStatusMsg("登录成功！");
        } else {
            msg.setStatus("1");
            msg.setStatusMsg("登录失败！");
        }
        return msg;
    }
}
