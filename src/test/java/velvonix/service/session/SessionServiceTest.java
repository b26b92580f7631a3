/*
 * Starts the program's own Spring context with the Dubbo protocol on port 18080, opens the Redis
 * pool, and calls the session service over HTTP. A session is a Redis key holding a JSON array of
 * the request paths it may call. A test either gets one from login or writes one straight to Redis
 * through session(). The filter reads the jsessionid header and answers 407 or 401 instead of
 * running the call. The last test calls ElapsedTimeFilter directly through proxies instead of over
 * HTTP.
 */
package velvonix.service.session;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import velvonix.common.entity.ReturnMsg;
import velvonix.service.session.interceptor.ElapsedTimeFilter;
import velvonix.service.session.util.JRedisClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * 启动程序自己的Spring配置（端口18080）并连接本机的redis进行测试
 *
 */
public class SessionServiceTest {
    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() {
        // Set before the context is built so that the protocol listens on the port that call()
        // targets.
        System.setProperty("dubbo.protocol.port", "18080");
        context = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
        context.start();
        // Builds the pool that session() and ttl() use through JRedisClient's static methods.
        JRedisClient.getInstance();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * With a body the request is a JSON POST, otherwise a GET; the session id travels in a header
     * named jsessionid, not in a cookie.
     */
    private static HttpResponse<String> call(String path, String jsessionid, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path));
        if (jsessionid != null) {
            request.header("jsessionid", jsessionid);
        }
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject get(String path, String jsessionid) throws Exception {
        return JSON.parseObject(call(path, jsessionid, null).body());
    }

    /**
     * Writes a session that lives 60 seconds and lists the given paths, so
     * session("/sessionService/test") stores ["/sessionService/test"] under a random UUID.
     */
    private static String session(String... uris) {
        String jsessionid = UUID.randomUUID().toString();
        JRedisClient.set(jsessionid, 60, JSON.toJSONString(Arrays.asList(uris)));
        return jsessionid;
    }

    @Test
    public void loginGrantsSessionThatTheFilterAccepts() throws Exception {
        HttpResponse<String> response = call("/sessionService/login", null, "{\"username\":\"sample\",\"password\":\"<PASSWORD>\"}");
        JSONObject msg = JSON.parseObject(response.body());
        assertEquals("0", msg.getString("status"));
        assertEquals("登录成功！", msg.getString("statusMsg"));
        // Login grants getSession and test but not test1, which is why test1 later answers 401.
        assertEquals(Arrays.asList("/sessionService/getSession", "/sessionService/test"), msg.getJSONArray("msg"));
        // The new session id is taken from the first cookie in Set-Cookie and then sent back as
        // the jsessionid header.
        String jsessionid = HttpCookie.parse(response.headers().firstValue("Set-Cookie").get()).get(0).getValue();
        assertEquals("hello", get("/sessionService/test", jsessionid).getString("msg"));
        assertEquals("401", get("/sessionService/test1", jsessionid).getString("status"));

        // logging in again with the session cookie already held gives a new id
        response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/sessionService/login"))
                .header("Cookie", "JSESSIONID=" + jsessionid).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"sample\",\"password\":\"<PASSWORD>\"}")).build(), HttpResponse.BodyHandlers.ofString());
        // Logging in while holding the old id as a JSESSIONID cookie must still give a different
        // id, and that new id must work.
        String renewed = HttpCookie.parse(response.headers().firstValue("Set-Cookie").get()).get(0).getValue();
        assertNotEquals(jsessionid, renewed);
        assertEquals("hello", get("/sessionService/test", renewed).getString("msg"));

        // A wrong password gives status 1 rather than an HTTP error.
        msg = JSON.parseObject(call("/sessionService/login", null, "{\"username\":\"sample\",\"password\":\"wrong\"}").body());
        assertEquals("1", msg.getString("status"));
        assertEquals("登录失败！", msg.getString("statusMsg"));
    }

    @Test
    public void getSessionReadsListOrReportsExpiry() throws Exception {
        String jsessionid = session("/sessionService/getSession");
        // The header session has to list getSession to pass the filter, while the query parameter
        // names the session to read.
        assertEquals(Arrays.asList("/sessionService/getSession"), get("/sessionService/getSession?jsessionid=" + jsessionid, jsessionid).getJSONArray("msg"));
        // The header session is still valid, so only the id given in the query is reported as
        // expired.
        assertEquals("该用户的session信息已过期！", get("/sessionService/getSession?jsessionid=unknown", jsessionid).getString("msg"));
    }

    @Test
    public void testCallsAnswerOnlyWhenGranted() throws Exception {
        // login grants test but not test1, so this session grants the other way round
        String jsessionid = session("/sessionService/test1");
        assertEquals("401", get("/sessionService/test", jsessionid).getString("status"));
        assertEquals("sample user", get("/sessionService/test1", jsessionid).getString("msg"));
    }

    @Test
    public void filterRefusesMissingOrExpiredSessionAndResetsLifetime() throws Exception {
        // Without a header the reply is 407 with one message; an unknown id is also 407 but with a
        // different message.
        JSONObject msg = get("/sessionService/test", null);
        assertEquals("407", msg.getString("status"));
        assertEquals("你妹的，赶紧传jsessionid！", msg.getString("statusMsg"));
        msg = get("/sessionService/test", "unknown");
        assertEquals("407", msg.getString("status"));
        assertEquals("用户身份过期，请重新进行登录验证！", msg.getString("statusMsg"));

        String jsessionid = session("/sessionService/test");
        get("/sessionService/test", jsessionid);
        // The session was written with a 60-second lifetime, so a TTL above 60 shows that a
        // granted call reset it to a longer one.
        assertTrue(JRedisClient.ttl(jsessionid) > 60);
    }

    @Test
    public void filterGrantsPageContentPerPageId() {
        // The grant names page 12 after '?', so the filter is expected to accept argument 12 and
        // refuse argument 13.
        String jsessionid = session("/pageDesignQueryFacade/getPageContent?12");
        // Stands in for the HTTP request: getHeader returns the session id whatever the header
        // name, and every other method returns the page path.
        RpcContext.getContext().setRequest(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? jsessionid : "/pageDesignQueryFacade/getPageContent"));
        // invoke returns "page 12", getUrl returns a rest URL on the test port, and every other
        // method returns null.
        Invoker<?> invoker = (Invoker<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Invoker.class},
                (proxy, method, args) -> "invoke".equals(method.getName()) ? new RpcResult("page 12")
                        : "getUrl".equals(method.getName()) ? URL.valueOf("rest://127.0.0.1:18080/page") : null);
        ElapsedTimeFilter filter = new ElapsedTimeFilter();
        assertEquals("page 12", filter.invoke(invoker, new RpcInvocation("getPageContent", new Class[]{Long.class}, new Object[]{12L})).getValue());
        // A refused call does not throw; the filter returns a ReturnMsg with status 401 as the
        // result value.
        ReturnMsg<?> msg = (ReturnMsg<?>) filter.invoke(invoker, new RpcInvocation("getPageContent", new Class[]{Long.class}, new Object[]{13L})).getValue();
        assertEquals("401", msg.getStatus());
    }
}
