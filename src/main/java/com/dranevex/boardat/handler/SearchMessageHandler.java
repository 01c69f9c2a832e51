/*
 * Answers the single BOARD/SEARCH/ALL message. The handler checks for a logged-in user, parses the
 * request, and passes its 'keyword' string with the user's id to SearchDao. It returns the matches
 * in a UiSearchResponse addressed with the request's from and to; each failed check sets err and
 * skips the search.
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.SearchDao;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.message.boardat.search.SearchResultItem;
import com.dranevex.message.boardat.search.UiSearchRequest;
import com.dranevex.message.boardat.search.UiSearchResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;

public class SearchMessageHandler implements IMessageHandler{
    
    private SearchDao searchDao = null;

    public SearchMessageHandler() {
        
        this.searchDao = new SearchDao();
    }
    
    /**
     * Any other message name returns null.
     */
    public MessageWrapper handleRequest(MessageWrapper requestWrapper) {

        MessageWrapper result = null;
        switch (requestWrapper.mname) {
        case "BOARD/SEARCH/ALL":
            result = searchAll(requestWrapper);
            break;
        }
        return result;
    }

    private MessageWrapper searchAll(MessageWrapper requestWrapper) {
        UiSearchResponse response = new UiSearchResponse("1.0",
                "BOARD/SEARCH/ALL");

        UserInfo userinfo = UserSession.getCurrentUser();
        if (userinfo == null) {
            // 如果当前没有用户登录，直接返回错误
            response.err = UiMessage.ERROR_USER;
        }
        else {
            UiSearchRequest request = UiSearchRequest.fromJson(requestWrapper.wholeMessage);
            if (request == null) {
                response.err = UiMessage.ERROR_OTHER;
            }
            else {
                // The keyword is echoed in the response. A missing keyword gets ERROR_OTHER, and
                // the cast below throws ClassCastException if the value is not a String.
                if (request.args.containsKey("keyword")) {
                    String keyword = (String)request.args.get("keyword");
                    response.args.put("keyword", keyword);
                    // The search is always scoped to the current session's user id, not to any id
                    // carried in the request.
                    ArrayList<SearchResultItem> list = searchDao.searchAll(keyword, userinfo.userid);
                    response.args.put("result", list);
                }
                else {
                    response.err = UiMessage.ERROR_OTHER;
                }
            }
        }
           
        return new MessageWrapper(response, requestWrapper.from, requestWrapper.to);
    }
}
