/*
 * Lists the user's saved recurring cards, which arrive in the arguments bundle. Each card is a
 * swipeable row whose tag holds its index in mCards, and a separator view sits between rows.
 * Tapping a row opens SavedCreditCardPay for that card, and the add button opens
 * NewCreditCardFragment. A row's rightView starts an AdyenDeleteCardRequest, and this fragment
 * receives that request's callbacks. On success the card leaves mCards, later rows are retagged
 * and the row plus one separator are removed, so tags keep matching list positions; when the last
 * card goes, the screen is replaced by the new-card form.
 */
package com.taltavik.tastykhana.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.SwipeableView;
import com.taltavik.tastykhana.data.models.payment.RecurringCreditCard;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.AdyenDeleteCardRequest;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;
import java.util.List;

public class SavedCreditCards extends PaymentFragment implements View.OnClickListener, VolleyListener<Void>, SwipeableView.SwipeListenerInterface {

    private static final String BUNDLE_RECURRING_CARDS = "recurring_cards";
    private ArrayList<RecurringCreditCard> mCards;
    /**
     * Index of the card whose delete request is in flight, or -1 before any delete; onResponse
     * acts only when it is 0 or more.
     */
    private int mDeletingPosition = -1;
    private ViewGroup mCardsGroup;


    /**
     * Only the card list is read back in onCreate; mCost and mOrder, which later screens receive,
     * are fields of the superclass.
     */
    public static SavedCreditCards getInstance(ArrayList<RecurringCreditCard> cards, double cost, String orderCode) {
        SavedCreditCards fragment = new SavedCreditCards();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(BUNDLE_RECURRING_CARDS, cards);
        bundle.putDouble("cost", cost);
        bundle.putString("order", orderCode);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            mCards = getArguments().getParcelableArrayList(BUNDLE_RECURRING_CARDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.saved_credit_cards_fragment, container, false);
        mCardsGroup = ((ViewGroup)v.findViewById(R.id.cardsList));
        addCards(mCardsGroup, mCards);
        v.findViewById(R.id.addNewCard).setOnClickListener(this);
        return v;
    }


    /**
     * Rebuilds the list from scratch, with children alternating card, separator, card, so card i
     * sits at child 2i. Nothing happens if the group or the list is null, and an empty list just
     * clears the group. Both the row and its rightView get the card index as a tag, which onClick
     * reads back.
     */
    private void addCards(ViewGroup holder, List<RecurringCreditCard> cards){
        if (holder != null && cards != null){
            holder.removeAllViews();
            int position = 0;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            for (RecurringCreditCard card: cards){
                if (position > 0){
                    View separator = inflater.inflate(R.layout.separator_view, holder, false);
                    holder.addView(separator);
                }
                View itemView = inflater.inflate(R.layout.saved_card, holder,false);
                ((SwipeableView)itemView).setSwipeListener(this);
                FoodPandaTextView holderName = ((FoodPandaTextView)itemView.findViewById(R.id.holderName));
                holderName.setText(card.getHolderName());
                FoodPandaTextView cardNumber = ((FoodPandaTextView)itemView.findViewById(R.id.cardNumber));
                // Fills the hidden-number string resource with card.getEndNumber() instead of
                // showing a full number.
                cardNumber.setCustomText(R.string.NEXTGEN_CARD_NUMBER_HIDDEN_PARAMETER, card.getEndNumber());
                View remove = itemView.findViewById(R.id.rightView);
                remove.setTag(position);

                itemView.setTag(position);
                remove.setOnClickListener(this);
                //if child has a parent - remove it from that parent.
                if (itemView.getParent() != null){
                    ((ViewGroup)itemView.getParent()).removeView(itemView);
                }
                holder.addView(itemView);
                position +=1;
            }
        }
    }

    @Override
    protected String getCardType() {
        return null;
    }

    @Override
    public void onViewTranslated(View parent, boolean opened) {

    }

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_CREDIT_CARD);
    }

    @Override
    protected String getScreenName() {
        return "Saved Credit Cards Screen";
    }

    /**
     * The size check makes a tag past the end of the list do nothing. mDeletingPosition is set
     * before the request starts so that onResponse knows which row to drop.
     */
    private void removeItem(int position){
        if (mCards != null && mCards.size() > position){
            // cards sit at even child indexes, separators in between
            ((SwipeableView)mCardsGroup.getChildAt(position*2)).setState(0, true);
            mDeletingPosition = position;
            new AdyenDeleteCardRequest(mCards.get(position).getId(), this, this).withLoadingForced().start();
        }
    }

    /**
     * Opens the pay screen for the tapped card, carrying the amount and order code along;
     * out-of-range indexes are ignored.
     */
    private void goToCard(int position){
        if (mCards != null && mCards.size() > position){
            SavedCreditCardPay fragment = SavedCreditCardPay.getInstance(mCards.get(position), mCost, mOrder);
            replaceFragment(fragment, true);
        }
    }


    /**
     * Swipe-row taps reach this method through performClick. Every branch that needs an index
     * reads it from the view tag set in addCards.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightView:
                int deletedCardPosition = (Integer)v.getTag();
                removeItem(deletedCardPosition);

                break;

            case R.id.savedCreditCardView:
                int position = (Integer)v.getTag();
                goToCard(position);
                break;

            case R.id.addNewCard:
                NewCreditCardFragment fragment = NewCreditCardFragment.getInstance(mCost, mOrder, mGuestId, mGuestEmail);
                replaceFragment(fragment, true);
                break;


        }
    }


    @Override
    public void onResponse(Void response) {

        if (mDeletingPosition >= 0){

            // The list entry is removed even when the fragment is no longer added; the view
            // cleanup below runs only while it is.
            mCards.remove(mDeletingPosition);
            if (isAdded() && !isDetached()){
                //update tags
                int tagSize = mCardsGroup.getChildCount()/2;
                // tagSize is the child count halved, which for n cards (2n-1 children) is n-1, the
                // old index of the last card. Each card after the deleted one gets its row and
                // rightView tags lowered by one. Example: with three cards, deleting index 1
                // retags child 4 from 2 to 1.
                for (int i = mDeletingPosition+1;i <= tagSize; i++){
                    mCardsGroup.getChildAt(i*2).setTag(i-1);
                    mCardsGroup.getChildAt(i*2).findViewById(R.id.rightView).setTag(i-1);
                }

                // Deleting the first card removes the separator after it (index 1), if there is
                // one, and then the card itself. Any other card p removes the separator before it
                // at 2p-1, and then the card, which has shifted down into that same index.
                // Example: children c0 s c1 s c2 with p=1 lose index 1 twice, leaving c0 s c2.
                if (mDeletingPosition == 0){
                    if (tagSize > 0){
                        mCardsGroup.removeViewAt(1);
                    }
                    mCardsGroup.removeViewAt(0);
                }
                else {
                        mCardsGroup.removeViewAt(mDeletingPosition*2-1);
                        mCardsGroup.removeViewAt(mDeletingPosition*2-1);
                    }


                // With no cards left, the list is replaced by the new-card form, passing false to
                // replaceFragment where the click paths pass true.
                if (mCards.size() == 0){
                    NewCreditCardFragment fragment = NewCreditCardFragment.getInstance(mCost, mOrder, mGuestId, mGuestEmail);
                    replaceFragment(fragment, false);
                }
            }
        }


    }

    /**
     * On a failed delete, mCards and the rows stay unchanged and only onErrorOccurred runs.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        onErrorOccurred();
    }

    @Override
    public void performClick(View view) {

        onClick(view);
    }
}
