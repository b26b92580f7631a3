/*
 * Guards Dubbo REST calls with a Redis-backed session check before the service runs. It reads the
 * HTTP request from the RPC context and lets six login and registration URIs through unchecked.
 * For any other URI it looks up the jsessionid header in Redis, restarts that entry's lifetime and
 * requires the URI to appear in the stored JSON list. That list is the one
 * SessionServiceImpl.login writes under the new session id, so login must come first. Rejections
 * come back as a ReturnMsg inside an RpcResult rather than as an exception.
 */
package velvonix.service.session.interceptor;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.fastjson.JSON;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velvonix.common.entity.ReturnMsg;
import velvonix.service.session.util.JRedisClient;

/**
 * 自定义拦截器，判断是否有权限
 *
 */
public class ElapsedTimeFilter implements Filter {
    private static Logger log = LoggerFactory.getLogger(ElapsedTimeFilter.class);

    /**
     * Every URI except the five user endpoints and the session login below needs a jsessionid
     * header. Its Redis value must be a JSON array of allowed URIs. A failed check returns a
     * ReturnMsg without calling the service.
     */
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // One msg and one rpcResult are built up front and filled only on a rejection path; a
        // permitted call never uses them.
        ReturnMsg<Object> msg = new ReturnMsg<>();
        RpcResult rpcResult = new RpcResult();
        //转换成 HttpServletRequest
        HttpServletRequest req = RpcContext.getContext().getRequest(HttpServletRequest.class);
        //从header中获取jsessionid
        String jsessionid = req.getHeader("jsessionid");
        System.out.println("==========请求的url===========" + req.getRequestURI());
        System.out.println("==========接口名===========" + invoker.getInterface());
        System.out.println("==========参数===========" + invocation.getArguments());
        System.out.println("==========参数类型===========" + invocation.getParameterTypes());
        //jsessionid只输出掩码，不把会话标识写进日志
        System.out.println("==========jsessionid===========" + (jsessionid == null ? null : "******"));
        //调用url不为空，且login、register、loginout、getAddUser、checkUserRegister接口不需要token，其它接口都需要做权限判断
        if (invoker.getUrl() != null && !req.getRequestURI().equals("/htUserService/login") && !req.getRequestURI().equals("/htUserService/register") && !req.getRequestURI().equals("/htUserService/loginout") && !req.getRequestURI().equals("/htUserService/getAddUser") && !req.getRequestURI().equals("/htUserService/checkUserRegister") && !req.getRequestURI().equals("/sessionService/login")) {
            //判断没有携带token，未传递jsessionID
            if (jsessionid == null || "".equals(jsessionid)) {
                // Status 407 means the session is missing or expired, while 401 further down means
                // the session is valid but the URI is not in its list.
                msg.setStatus("407");
                msg.setStatusMsg("你妹的，赶紧传jsessionid！");
                rpcResult.setValue(msg);
                return rpcResult;
            }
            JRedisClient.getInstance();
            String token = JRedisClient.get(jsessionid);
            //判断token是否过期
            if (token == null || "".equals(token.trim())) {
                msg.setStatus("407");
                msg.setStatusMsg("用户身份过期，请重新进行登录验证！");
                rpcResult.setValue(msg);
                return rpcResult;
            }
            //查看key值剩余时间
            long time = JRedisClient.ttl(jsessionid);
            System.out.println("==========session剩余时间===========" + time);
            //在有token的情况下，进行相应的操作后都更新redis中token的时间
            JRedisClient.set(jsessionid, 1800, token);
            //进行相应权限校验
            if (token != null) {
                // The list is read back from Redis rather than parsed from token; it is the value
                // written just above.
                List<String> tokenList = JSON.parseArray(JRedisClient.get(jsessionid), String.class);
                // For page content the grant is per page: a call whose first argument is 42 needs
                // the entry /pageDesignQueryFacade/getPageContent?42 in the list, and the bare URI
                // alone does not match.
                if (req.getRequestURI().equals("/pageDesignQueryFacade/getPageContent")) {
                    if (!tokenList.contains(req.getRequestURI() + "?" + (Long) invocation.getArguments()[0])) {
                        msg.setStatus("401");
                        msg.setStatusMsg("无访问权限！");
                        rpcResult.setValue(msg);
                        return rpcResult;
                    }
                } else {
                    // Any other URI must equal an entry exactly, with no prefix or pattern
                    // matching; after login the list holds only /sessionService/getSession and
                    // /sessionService/test, so /sessionService/test1 is refused.
                    if (!tokenList.contains(req.getRequestURI())) {
                        msg.setStatus("401");
                        msg.setStatusMsg("无访问权限！");
                        rpcResult.setValue(msg);
                        return rpcResult;
                    }
                }
            }
        }
        //调用下一个拦截器
        return invoker.invoke(invocation);
    }
}
