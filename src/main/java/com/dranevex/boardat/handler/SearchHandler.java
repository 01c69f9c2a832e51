/*
 * Answers the board's search request from local data. searchAll requires a logged-in user, a
 * parsable request and a keyword arg, and then asks SearchDao for matches scoped to the user's id.
 * One SearchDao is created per handler and reused for every request. The reply echoes the keyword
 * and carries the result list under "result".
 */
package com.dranevex.boardat.handler;

import com.dranevex.boardat.database.SearchDao;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.message.boardat.search.SearchResultItem;
import com.dranevex.message.boardat.search.UiSearchRequest;
import com.dranevex.message.boardat.search.UiSearchResponse;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.base.UiMessage;

import java.util.ArrayList;

/**
 * 搜索Handler
 */
public class SearchHandler implements RequestHandler
{
    private SearchDao searchDao = null;
    public SearchHandler()
    {
        searchDao = new SearchDao();
    }
    @Override
    public MessageEnvelope handle(MessageEnvelope envelope)
    {
        MessageEnvelope response = null;

        // Only BOARD/SEARCH/ALL is handled; any other name returns null.
        switch(envelope.mname)
        {
            case "BOARD/SEARCH/ALL":
            {
                response = searchAll(envelope);
                break;
            }

        }
        return response;
    }

    /**
     * 本地搜索
     * @return envelope
     */
    private MessageEnvelope searchAll(MessageEnvelope request)
    {
        // The name is fixed here, not copied from the request.
        UiSearchResponse response = new UiSearchResponse("1.0", "BOARD/SEARCH/ALL");

        UserInfo user = UserSession.getCurrentUser();
        if(user == null)//没有用户，形成用户未登录的返回消息
        {
            response.err = UiMessage.ERROR_USER;
        }
        else
        {
            UiSearchRequest req = UiSearchRequest.fromJson(request.json);
            if(req == null) {
                response.err = UiMessage.ERROR_OTHER;
            } else{
                if (req.args.containsKey("keyword")){
                    // The cast throws ClassCastException if keyword is not a string; a null
                    // keyword is passed through to the search.
                    String keyword = (String) req.args.get("keyword");
                    response.args.put("keyword",keyword);

                  ArrayList<SearchResultItem> result = searchDao.searchAll( keyword,user.userid);
                  response.args.put("result",result);
                }else{
                  response.err = UiMessage.ERROR_OTHER;
                }
            }
        }

        return new MessageEnvelope(response, request.sender, request.receiver);
    }
}
