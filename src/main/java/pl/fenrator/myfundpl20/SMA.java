/*
 * Running mean over the last n values in a ring buffer; added counts up to n. With n = 3, adding
 * 1, 2, 3, 4 gives 9/3 = 3; before any add, getAverage returns NaN.
 */
package pl.fenrator.myfundpl20;

public class SMA {
    private double total = 0.0;
    private int index = 0;
    private int added = 0;
    private int size;
    private double samples[];
    public SMA(int n){
      size = n;
      samples = new double[n];
      for(int i=0;i<n;i++){
        samples[i] = 0.0;
      }
    }
    public void add(double x){
    	added++;
      if(added>size)added=size;  
      total -= samples[index]; 
      samples[index] = x;
      total += x;
      if(++index == size)index = 0; // cheaper than modulus
    }
    public double getAverage() {
      return total/(double)added;
    }
}
