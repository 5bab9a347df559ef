/*
 * Keeps account-to-session bindings in two static maps, one from account to session and one from
 * session id back to account, plus a counter of bindings. Binding an account first removes its
 * previous binding, and each removal drops the reverse entry and decrements the counter.
 */
package com.ai.ipu.push.server.session;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionManager implements ISessionManager {

    private static ConcurrentHashMap<String, Session> sessionByAccount = new ConcurrentHashMap<String, Session>();
    private static ConcurrentHashMap<String, String> accountBySessionId = new ConcurrentHashMap<String, String>();
    private final static AtomicInteger sessionCount = new AtomicInteger(0);
    private static ISessionManager instance;

    private SessionManager() {
    }

    public static ISessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    @Override
    public void bindSession(String account, Session session) {
        // Rebinding an account discards the old session's reverse entry first, so the count stays
        // at one per account.
        if (getSession(account) != null) {
            removeSession(account);
        }
        // A null session only clears the old binding.
        if (session != null) {
            session.setAccount(account);
            sessionByAccount.put(account, session);
            accountBySessionId.put(session.getSessionId(), account);
            sessionCount.incrementAndGet();
        }
    }

    @Override
    public Session getSession(String account) {
        return sessionByAccount.get(account);
    }

    @Override
    public void removeSession(String account) {
        Session session = sessionByAccount.remove(account);
        if (session != null) {
            accountBySessionId.remove(session.getSessionId());
            sessionCount.decrementAndGet();
        }
    }

    @Override
    public Collection<Session> getSessions() {
        // Returns a live view of the map, so binds and removals made later can show up during
        // iteration.
        return sessionByAccount.values();
    }

    @Override
    public boolean removeIfBound(String account) {
        Session session = sessionByAccount.get(account);
        
        // Returns true only when the reverse map still names this account for the bound session;
        // the account's entry is removed in either case.
        if (session != null && account.equals(accountBySessionId.get(session.getSessionId()))) {
            removeSession(account);
            return true;
        }
        removeSession(account);
        return false;
    }

}
