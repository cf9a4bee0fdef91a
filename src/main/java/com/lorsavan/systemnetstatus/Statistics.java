package com.lorsavan.systemnetstatus;

//class that will be used to calculate static parameters to be 
//shown 
 public class Statistics{
	 public double sum; //sum of all adde values
	 public double ave; //average value of all added values
	 public double min; //min received value
	 public double max; //max received value 
	 
	 public int n; //number of values added
	 
	 public double squaressum; //sum of squares of all added values 
	 public double mse; // RMSE value
	 /**
	  * Must be set before values are added; squaressum only counts values added while it is true.
	  */
	 public boolean domse; //flag if mse used
	 
	 public Statistics(){
		 this.sum = 0.0;
		 this.ave= 0.0;
		 this.min = 0.0;
		 this.max = 0.0;
		 n = 0;
		 this.squaressum = 0.0 ;
		 this.mse = 0.0;
		 domse=false;
	 }
	 
	 public void reset(){
		 this.sum = 0.0;
		 this.ave= 0.0;
		 this.min = 0.0;
		 this.max = 0.0;
		 n = 0;
		 this.squaressum = 0.0 ;
		 this.mse = 0.0;
		 domse=false;
	 }

	 /**
	  * The first value sets both min and max. ave is recomputed from sum on every call.
	  */
	 public void add( double value){
		 this.n++;
		 if( this.n ==1){//initial addition
			 this.max = value;
			 this.min = value;
		 }
		 
		 if( value > this.max){
			 this.max = value;
		 }
		 
		 if( value < this.min){
			 this.min = value;
		 }
		 
		 this.sum += value;
		 this.ave = this.sum / this.n;
		 
		 if( this.domse){
			 this.squaressum+=( value*value);
			 // This is the root of the squares over n-1, not taken around the average, e.g. values
			 // 3 and 4 give sqrt(25 / 1) = 5. A single value leaves it at 0.
			 if( this.n > 1) this.mse = Math.sqrt( this.squaressum  / (this.n-1) );
		 }
		 
	 }
	 
	 /**
	  * Narrows the range from both sides, e.g. min 1 and max 5 with cv 0.5 become 1.5 and 4.5.
	  */
	 public void appyCorrection( double cv){
		 this.min += cv;
		 this.max -= cv;
	 }
}
