package kd.bos.service.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet of the platform, served by KDCommonFilter for the URLs it is listed for in
 * KServletConfig, in place of the container's servlet.
 */
public interface KServlet {
    void service(ServletRequest request, ServletResponse response) throws IOException, ServletException;
}
