/*
 * Input filter that lets only digit characters into the field, whether they are typed or pasted.
 */
package com.talbenex.paymentmodule;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public final class CardNumberInputFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // A SpannableStringBuilder source is trimmed in place and then returned as the replacement
        // text.
        if (source instanceof SpannableStringBuilder){
            SpannableStringBuilder sp = (SpannableStringBuilder)source;
            // Walking backwards keeps the indices of unvisited characters valid after each delete.
            // For example, "4a1b" loses 'b' at index 3, then 'a' at index 1, leaving "41".
            for(int i = end -1; i >= start; i--){
                char currentChar = source.charAt(i);  
                if(!Character.isDigit(currentChar)){
                    sp.delete(i, i + 1);
                }
            }             
            return source;
        }else{
            // Any other source is copied digit by digit into a new string. So "12-34" becomes
            // "1234", and an all-letter paste inserts nothing.
            StringBuilder sb = new StringBuilder();
            for(int i = start; i < end; i++){
                char currentChar = source.charAt(i);  
                if(Character.isDigit(currentChar)){
                    sb.append(currentChar);
                }
            }
            return sb.toString();  
        }
    }
}
