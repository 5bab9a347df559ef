package com.ai.ipu.push.server.session;

import java.util.Collection;

/**
 * 管理账号与会话的绑定关系
 *
 */
public interface ISessionManager {
    /**
     * 把session 绑定到用户
     *    
     */
    void bindSession(String account, Session session);

    /**
     * 获取用户的session
     *   
     */
    Session getSession(String account);

    /**
     * 删除一个session
     */
    void removeSession(String account);

    /**
     * 获取所有连接
     *    
     */
    Collection<Session> getSessions();

    /**
     * 删除session时确认是否移除
     *    
     */
    boolean removeIfBound(String account);
}
