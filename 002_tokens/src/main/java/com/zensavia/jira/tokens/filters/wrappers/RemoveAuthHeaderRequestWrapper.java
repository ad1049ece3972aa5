/*
 * Wraps an incoming servlet request so that later code sees no Authorization header and reads the
 * os_authstatus attribute as "success", while every other header and attribute comes from the
 * wrapped request.
 */
package com.zensavia.jira.tokens.filters.wrappers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoveAuthHeaderRequestWrapper extends HttpServletRequestWrapper {


    public RemoveAuthHeaderRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public String getHeader(String name) {
        // The header name matches in any letter case, so "authorization" is hidden too.
        return "Authorization".equalsIgnoreCase(name) ? null : super.getHeader(name);
    }

    @Override
    public Object getAttribute(String name) {
        // Only this exact, case-sensitive name is answered here, and nothing is written to the
        // wrapped request.
        if("os_authstatus".equals(name)) {
            return "success";
        }
        else {
            return super.getAttribute(name);
        }
    }

}
