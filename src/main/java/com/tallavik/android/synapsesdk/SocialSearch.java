/*
 * Sends social-provider search requests on behalf of the current user. Put registers one provider
 * id, and Get looks up a list of ids and returns the server's item map. Both handle a failed
 * request the same way: a CopException carrying the response when the token is still valid,
 * otherwise InvalidTokenException. Neither method refreshes the token.
 */
package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.SearchGetRequest;
import com.tallavik.android.synapsesdk.cop.SearchPutRequest;

import java.util.List;
import java.util.Map;

class SocialSearch
{
    static void Put(SocialProvider provider, String providerId) throws CopException, InvalidTokenException
    {
        SearchPutRequest searchPutRequest = new SearchPutRequest(Authentication.getIntance().GetCurrentUser(), provider, providerId);
        if(!searchPutRequest.Execute())
        {
            if (searchPutRequest.GetResponse().IsTokenValid()) {
                throw new CopException(searchPutRequest.GetResponse());
            }

            throw new InvalidTokenException();
        }
    }

    static Map<String, String> Get(SocialProvider provider, List<String> providerIds) throws CopException, InvalidTokenException
    {
        SearchGetRequest searchGetRequest = new SearchGetRequest(Authentication.getIntance().GetCurrentUser(), provider, providerIds);
        if(!searchGetRequest.Execute())
        {
            if (searchGetRequest.GetResponse().IsTokenValid()) {
                throw new CopException(searchGetRequest.GetResponse());
            }

            throw new InvalidTokenException();
        }

        // Reached only after Execute succeeded.
        return searchGetRequest.GetResponse().GetItems();
    }
}
