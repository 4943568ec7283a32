/*
 * Turns an identity response and its included resources into one snapshot of what the session
 * needs. That covers consent, offered usecases, pincode, provider customizations, offline media
 * usecases, OCR models, AR overlay cards and integrations. fromResponse does all the work.
 * Relationships on the identity name which included resources apply, and each one is found by
 * matching a relation against the included array; some kinds are simply collected by class. The
 * constructor only stores its arguments, so the snapshot keeps the resources array it was given.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Usecase;

import e.a.e.network.ApiResponse;
import e.a.e.network.Identifiable;
import e.a.e.network.Relation;

import java.util.ArrayList;
import java.util.List;

public class SessionState
{
    public final Identity identity;

    /**
     * The response's included resources as returned by getIncluded; this can be null on the short
     * path.
     */
    public final Identifiable[] resources;

    public final Consent consent;

    /**
     * Null when the identity has no usecases relationship; otherwise a list, possibly empty, of
     * the usecases that passed the filtering in fromResponse.
     */
    public final List<Usecase> usecases;

    public final Code code;

    /**
     * Every ProviderCustomization found among the included resources, in array order.
     */
    public final List<ProviderCustomization> sessions;

    public final List<ArOverlayModel> cards;

    /**
     * Null when the offline-media-usecases relationship is absent; otherwise only the usecases
     * whose ids that relationship lists.
     */
    public final List<OfflineMediaUsecase> offlineMediaUsecases;

    public final List<OcrModel> ocrModels;

    public final List<Integration> integrations;

    public SessionState(Identity identity,
                        Identifiable[] resources,
                        Consent consent,
                        List<Usecase> usecases,
                        Code code,
                        List<ProviderCustomization> sessions,
                        List<ArOverlayModel> cards,
                        List<OfflineMediaUsecase> offlineMediaUsecases,
                        List<OcrModel> ocrModels,
                        List<Integration> integrations)
    {
        this.identity = identity;
        this.resources = resources;
        this.consent = consent;
        this.usecases = usecases;
        this.code = code;
        this.sessions = sessions;
        this.offlineMediaUsecases = offlineMediaUsecases;
        this.ocrModels = ocrModels;
        this.cards = cards;
        this.integrations = integrations;
    }

    public static SessionState fromResponse(ApiResponse<Identity> response)
    {
        Identity identity = ApiResponse.getData(response);
        // Returns null when there is no response or no identity data, and both callback classes
        // here treat that as a failed reply.
        if (response == null || identity == null)
        {
            return null;
        }
        Identity.Relationships relationships = identity.relationships;
        Identifiable[] resources = response.getIncluded();
        // Without relationships or included resources nothing can be resolved. The snapshot then
        // holds the identity and the raw resources, and every derived field is null, including the
        // lists that are never null on the full path.
        if (relationships == null || resources == null)
        {
            return new SessionState(identity, resources, null, null, null, null, null, null, null, null);
        }
        Consent consent = null;
        Relation consentRelation = ApiResponse.getData(relationships.consent);
        if (consentRelation != null)
        {
            // Takes the first included resource that the consent relation matches and casts it to
            // Consent, so a match of another class would throw ClassCastException.
            for (Identifiable resource : resources)
            {
                if (consentRelation.matches(resource))
                {
                    consent = (Consent) resource;
                    break;
                }
            }
        }
        List<Usecase> usecases = null;
        Relation[] usecaseRelations = ApiResponse.getData(relationships.usecases);
        if (usecaseRelations != null)
        {
            // Only relations of type "usecases" contribute ids; other relations in the same array
            // are ignored.
            List<String> usecaseIds = new ArrayList<>();
            for (Relation usecaseRelation : usecaseRelations)
            {
                if (usecaseRelation.hasType("usecases"))
                {
                    usecaseIds.add(usecaseRelation.getId());
                }
            }
            Product product = null;
            Relation guestProductRelation = ApiResponse.getData(relationships.guestProduct);
            Language language = null;
            Relation guestLanguageRelation = ApiResponse.getData(relationships.guestLanguage);
            Location location = null;
            Relation guestLocationRelation = ApiResponse.getData(relationships.guestLocation);
            // One pass picks the first Product, Language and Location that match the guest
            // relations. A kind whose relation is absent stays null, and once a kind is found,
            // later resources of that kind are not checked.
            for (Identifiable resource : resources)
            {
                if (resource instanceof Product)
                {
                    if (guestProductRelation != null && product == null)
                    {
                        Product p = (Product) resource;
                        if (guestProductRelation.matches(p))
                        {
                            product = p;
                        }
                    }
                }
                else if (resource instanceof Language)
                {
                    if (guestLanguageRelation != null && language == null)
                    {
                        Language l = (Language) resource;
                        if (guestLanguageRelation.matches(l))
                        {
                            language = l;
                        }
                    }
                }
                else if (resource instanceof Location)
                {
                    if (guestLocationRelation != null && location == null)
                    {
                        Location l = (Location) resource;
                        if (guestLocationRelation.matches(l))
                        {
                            location = l;
                        }
                    }
                }
            }
            Product.ProductRelationships productRelationships = null;
            if (product != null)
            {
                productRelationships = product.relationships;
            }
            // productUsecasRelation is non-null only when a guest product was found, and the hash
            // step below relies on this when it reads product.attributes.
            Relation productUsecasRelation = null;
            if (productRelationships != null)
            {
                productUsecasRelation = ApiResponse.getData(productRelationships.usecase);
            }
            if (productUsecasRelation != null)
            {
                // The guest product's usecase is added to the allowed ids even when the identity's
                // own usecases relation does not list it.
                usecaseIds.add(productUsecasRelation.getId());
            }
            usecases = new ArrayList<>();
            for (Identifiable resource : resources)
            {
                if (resource instanceof Usecase)
                {
                    Usecase usecase = (Usecase) resource;
                    // Usecases not named by an allowed id, or with no call distribution, are left
                    // out.
                    if (!usecaseIds.contains(usecase.id))
                    {
                        continue;
                    }
                    Usecase.CallDistribution callDistribution = usecase.attributes.callDistribution;
                    if (callDistribution == null)
                    {
                        continue;
                    }
                    // the first distribution mode is skipped; the third only applies to the guest product's usecase
                    switch (callDistribution.ordinal())
                    {
                        // Ordinal 1 usecases are added whenever their id is allowed, and their
                        // hash is not changed.
                        case 1:
                        {
                            usecases.add(usecase);
                            break;
                        }
                        case 2:
                        {
                            if (productUsecasRelation != null && productUsecasRelation.matches(usecase))
                            {
                                // The hash starts as the product's hash. When the language or the
                                // location is known, it gains the language code and the location
                                // id, with "-1" for whichever is missing. For example, product
                                // hash "abc", language code "en" and no location give "abc,en,-1".
                                // The result is written onto the included usecase object itself.
                                String hashValue = product.attributes.hashValue;
                                if (language != null || location != null)
                                {
                                    hashValue = new StringBuilder()
                                            .append(hashValue)
                                            .append(",")
                                            .append(language != null ? language.attributes.code : "-1")
                                            .append(",")
                                            .append(location != null ? location.id : "-1")
                                            .toString();
                                }
                                usecase.attributes.hashValue = hashValue;
                                usecases.add(usecase);
                            }
                            break;
                        }
                    }
                }
            }
        }
        Code code = null;
        Relation pincodeRelation = ApiResponse.getData(relationships.pincode);
        if (pincodeRelation != null)
        {
            for (Identifiable resource : resources)
            {
                // The first included resource that the pincode relation matches is cast to Pincode
                // and wrapped in a Code; later matches are ignored.
                if (pincodeRelation.matches(resource))
                {
                    Pincode pincode = (Pincode) resource;
                    code = new Code(pincode);
                    break;
                }
            }
        }
        // This list is built without any condition, so on this path sessions is an empty list
        // rather than null when there are none.
        List<ProviderCustomization> sessions = new ArrayList<>();
        for (Identifiable resource : resources)
        {
            if (resource instanceof ProviderCustomization)
            {
                sessions.add((ProviderCustomization) resource);
            }
        }
        List<OfflineMediaUsecase> offlineMediaUsecases = null;
        Relation[] mediaUsecaseRelations = ApiResponse.getData(relationships.offlineMediaUsecases);
        if (mediaUsecaseRelations != null)
        {
            List<String> mediaUsecaseIds = new ArrayList<>();
            // As with usecases, only relations of type "offline-media-usecases" contribute ids.
            for (Relation mediaUsecasRelation : mediaUsecaseRelations)
            {
                if (mediaUsecasRelation.hasType("offline-media-usecases"))
                {
                    mediaUsecaseIds.add(mediaUsecasRelation.getId());
                }
            }
            offlineMediaUsecases = new ArrayList<>();
            for (Identifiable resource : resources)
            {
                if (resource instanceof OfflineMediaUsecase)
                {
                    OfflineMediaUsecase offlineMediaUsecase = (OfflineMediaUsecase) resource;
                    if (mediaUsecaseIds.contains(offlineMediaUsecase.id))
                    {
                        offlineMediaUsecases.add(offlineMediaUsecase);
                    }
                }
            }
        }
        // OCR models, AR overlay cards and integrations are gathered by class alone, with no
        // relationship check, so each list holds every instance in the included array.
        List<OcrModel> ocrModels = new ArrayList<>();
        for (Identifiable resource : resources)
        {
            if (resource instanceof OcrModel)
            {
                ocrModels.add((OcrModel) resource);
            }
        }
        List<ArOverlayModel> cards = new ArrayList<>();
        for (Identifiable resource : resources)
        {
            if (resource instanceof ArOverlayModel)
            {
                cards.add((ArOverlayModel) resource);
            }
        }
        List<Integration> integrations = new ArrayList<>();
        for (Identifiable resource : resources)
        {
            if (resource instanceof Integration)
            {
                integrations.add((Integration) resource);
            }
        }
        // The arguments follow the constructor's parameter order, in which cards comes before
        // offlineMediaUsecases.
        return new SessionState(identity,
                                resources,
                                consent,
                                usecases,
                                code,
                                sessions,
                                cards,
                                offlineMediaUsecases,
                                ocrModels,
                                integrations);
    }
}
