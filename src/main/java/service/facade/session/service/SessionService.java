/*
 * Declares the session operations: look up a session by id, two test calls, and login from a data
 * string.
 */
package service.facade.session.service;

import java.io.IOException;

/**
 * session服务接口
 *
 */
public interface SessionService {

    Object getSession(String jsessionid);

    Object test();

    Object test1();

    Object login(String data) throws IOException;
}
